// weil-epub-page.js - injected (Base64 -> <script>) by PlainTextViewActivity.set_webView onPageFinished
// into every EPUB chapter page. Lays the chapter out in pages of the view's width (CSS columns),
// answers the functions the Java calls and calls back window.JSInterface.
// Keep this file ASCII: the page decodes it with window.atob.

var webViewIndex = 0;           // 1..3 = webView, webView2, webView3 (also read by CustomWebView's scripts)
var epub_pagination = true;
var epub_page_width = 0;        // CSS px of one page
var epub_max_page = 1;
var epub_current_page = 1;
var epub_padding = [0, 0, 0, 0]; // left, top, right, bottom
var epub_selected_text = '';
var epub_scroll_timer = null;

function epub_add_style(css) {
    var style = document.createElement('style');
    style.type = 'text/css';
    style.appendChild(document.createTextNode(css));
    (document.head || document.documentElement).appendChild(style);
}

// Called instead of init when the reader overrides the book's own colours and spacing.
function override_css(loading_text, font_color, bg_color, shadow_color, font_size, line_space, letter_space,
                      width, height, view_num, update_check, update_check_color, pagination, left, top, right, bottom) {
    epub_add_style('html{background-color:' + bg_color + ' !important;}' +
        'body{background-color:transparent !important;color:' + font_color + ' !important;font-size:' + font_size + 'px !important;' +
        'text-shadow:2px 2px 1px ' + shadow_color + ' !important;}' +
        'body *{color:inherit !important;background-color:transparent !important;line-height:' + line_space + ' !important;' +
        'letter-spacing:' + letter_space + ' !important;}');
    init(loading_text, width, height, view_num, true, update_check, update_check_color, pagination, left, top, right, bottom);
}

// width/height: the view in CSS px; view_num: 1..3; update_check: 1 draws the chapter end line;
// pagination: true = pages side by side (CSS columns), false = vertical scroll; left..bottom: padding px.
// loading_text and css_overridden are passed by the Java but not needed here.
function init(loading_text, width, height, view_num, css_overridden, update_check, update_check_color, pagination, left, top, right, bottom) {
    webViewIndex = view_num;
    epub_pagination = pagination;
    epub_padding = [left, top, right, bottom];
    if (update_check == 1) {
        var end_line = document.createElement('hr');
        end_line.style.cssText = 'border:none;border-top:1px solid ' + update_check_color + ';';
        document.body.appendChild(end_line);
    }
    var padding = 'margin:0 !important;padding:' + top + 'px ' + right + 'px ' + bottom + 'px ' + left + 'px !important;';
    if (pagination) {
        epub_page_width = width;
        var body_height = Math.floor(height) - top - bottom;
        epub_add_style('html{width:' + width + 'px !important;height:' + Math.floor(height) + 'px !important;overflow:hidden !important;}' +
            'body{' + padding + 'height:' + body_height + 'px !important;box-sizing:content-box !important;' +
            'column-width:' + (width - left - right) + 'px !important;column-gap:' + (left + right) + 'px !important;' +
            'column-fill:auto !important;}' +
            'img,svg,video{max-width:100% !important;max-height:' + body_height + 'px !important;}');
        epub_max_page = Math.max(1, Math.ceil((document.documentElement.scrollWidth - 1) / width));
        // the document is made exactly max_page pages wide, so the last page can be scrolled to
        document.documentElement.style.setProperty('width', (epub_max_page * width) + 'px', 'important');
    } else {
        epub_add_style('body{' + padding + '}img,svg,video{max-width:100% !important;height:auto;}');
        epub_max_page = 1;
        epub_listen_scroll_mode();
    }
    epub_create_selection_bar();
    JSInterface.set_MaxPage(epub_max_page, webViewIndex);
}

// Scroll mode (no pagination): returns the function that masks the padding areas under the
// reader's status lines with the background colour. Called as (create_fixed_status_div(bg))();
function create_fixed_status_div(bg_color) {
    return function () {
        var sides = [['top', epub_padding[1]], ['bottom', epub_padding[3]]];
        for (var i = 0; i < sides.length; i++) {
            var div = document.createElement('div');
            div.className = 'weil_ui';
            div.style.cssText = 'position:fixed;left:0;right:0;' + sides[i][0] + ':0;height:' + sides[i][1] + 'px;' +
                'background-color:' + bg_color + ';z-index:9;';
            document.body.appendChild(div);
        }
    };
}

// Shows page (1-based). Falls back to the Java side scroll when the document did not move.
function scroll_to_page(page) {
    if (!epub_pagination) return;
    if (page > epub_max_page) page = epub_max_page;
    if (page < 1) page = 1;
    epub_current_page = page;
    var x = (page - 1) * epub_page_width;
    window.scrollTo(x, 0);
    if (Math.abs(window.scrollX - x) > 1) JSInterface.scroll_via_java(page, webViewIndex);
}

// Page holding the search marker that PlainTextViewActivity puts in the chapter.
function getSearchPage() {
    return getPageByElement('hereiskeyword');
}

// Page holding the element with this id (or name); 1 when it is missing or not paginated.
function getPageByElement(id) {
    var element = document.getElementById(id) || document.getElementsByName(id)[0];
    if (!element || !epub_pagination) return 1;
    var page = Math.floor((element.getBoundingClientRect().left + window.scrollX) / epub_page_width) + 1;
    return Math.min(Math.max(page, 1), epub_max_page);
}

// Text of the text nodes shown on this page (in scroll mode: in the view).
function getCurrentPageText(page) {
    var text = '';
    var page_left = (page - 1) * epub_page_width;
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
    var range = document.createRange();
    while (walker.nextNode()) {
        var node = walker.currentNode;
        if (node.parentNode.closest('.weil_ui,script,style')) continue;
        range.selectNodeContents(node);
        var rects = range.getClientRects();
        for (var i = 0; i < rects.length; i++) {
            var x = rects[i].left + window.scrollX;
            if (epub_pagination ? (x >= page_left && x < page_left + epub_page_width)
                    : (rects[i].bottom > 0 && rects[i].top < window.innerHeight)) {
                text += node.nodeValue;
                break;
            }
        }
    }
    return text;
}

// Debug (epub_end_horizon_scrollbar): a "page/max" label at the top of every page.
function create_debug_page_label(max_page) {
    for (var i = 1; i <= max_page; i++) {
        var label = document.createElement('div');
        label.className = 'weil_ui';
        label.style.cssText = 'position:absolute;top:0;left:' + ((i - 1) * epub_page_width) + 'px;font-size:10px;color:#808080;';
        label.textContent = i + '/' + max_page;
        document.body.appendChild(label);
    }
}

// Scroll mode: saves the resting position, and a pull past either end switches chapter.
function epub_listen_scroll_mode() {
    var start_y = 0, at_top = false, at_bottom = false;
    window.addEventListener('scroll', function () {
        clearTimeout(epub_scroll_timer);
        epub_scroll_timer = setTimeout(function () {
            var ratio = window.devicePixelRatio;
            JSInterface.set_ScrollProgress(Math.round((window.scrollY + window.innerHeight) * ratio),
                Math.round(document.documentElement.scrollHeight * ratio), webViewIndex, true);
        }, 500);
    });
    document.addEventListener('touchstart', function (e) {
        start_y = e.touches[0].clientY;
        at_top = window.scrollY <= 0;
        at_bottom = window.scrollY + window.innerHeight >= document.documentElement.scrollHeight - 1;
    });
    document.addEventListener('touchend', function (e) {
        var dy = e.changedTouches[0].clientY - start_y;
        if (at_bottom && dy < -100) JSInterface.switch_Chapter(1);
        else if (at_top && dy > 100) JSInterface.switch_Chapter(0);
    });
}

// Keys that reach the page (the activity takes them itself when vol_flip is on) turn pages.
document.addEventListener('keydown', function (e) {
    if (!epub_pagination) return;
    if (e.key == 'ArrowRight' || e.key == 'ArrowDown' || e.key == 'PageDown' || e.key == ' ') {
        e.preventDefault();
        JSInterface.play_next(webViewIndex);
    } else if (e.key == 'ArrowLeft' || e.key == 'ArrowUp' || e.key == 'PageUp') {
        e.preventDefault();
        JSInterface.play_previous(webViewIndex);
    }
});

// A small bar with Copy and Share, shown while text is selected.
function epub_create_selection_bar() {
    var bar = document.createElement('div');
    bar.className = 'weil_ui';
    bar.style.cssText = 'position:fixed;left:50%;bottom:' + (epub_padding[3] + 8) + 'px;transform:translateX(-50%);' +
        'display:none;z-index:10;background:#303030;border-radius:4px;font:14px sans-serif;';
    var actions = [['Copy', 'set_clipboard_text'], ['Share', 'share_text']];
    for (var i = 0; i < actions.length; i++) {
        var button = document.createElement('span');
        button.textContent = actions[i][0];
        button.style.cssText = 'display:inline-block;padding:8px 14px;color:#ffffff;';
        button.setAttribute('data-method', actions[i][1]);
        var run = function (e) {
            // handled on press, before the tap can clear the selection
            e.preventDefault();
            JSInterface[this.getAttribute('data-method')](epub_selected_text);
            window.getSelection().removeAllRanges();
        };
        button.addEventListener('touchstart', run);
        button.addEventListener('mousedown', run);
        bar.appendChild(button);
    }
    document.body.appendChild(bar);
    document.addEventListener('selectionchange', function () {
        var text = window.getSelection().toString();
        if (text != '') epub_selected_text = text;
        bar.style.display = text == '' ? 'none' : 'block';
    });
}
