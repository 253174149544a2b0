/*
 * Runs an Android started service that owns one HTTPServer and keeps the application-wide IP allow
 * and deny rules. It also provides static helpers that turn IPv4 and IPv6 text into 128-character
 * bit strings. Start and restart requests read the port and the filter lists from the TxtReader
 * application object, rebuild the rule list with create_ip_rule, store it back on that object,
 * restart the server and report the outcome through a local "HTTP_BROADCAST" intent. The rule list
 * is a sorted list of boundary points. isIPAllowed binary-searches it and verbose_ip_rule renders
 * it as text, so both rely on the ascending order create_ip_rule produces.
 */
package org.dorvolia.weil.txtreader;

import android.app.Service;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServerService extends Service {

    /**
     * The current server. Each restart_http_server call replaces it with a new instance, and
     * onDestroy stops whatever is held here. It stays null until the first restart.
     */
    HTTPServer httpServer = null;

    public WebServerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.v("WBReaderWebService", "onCreate()");
        TTSService.updateLanguage(this);//先檢查語文
        TxtReader txtReader = (TxtReader)getApplicationContext();
        System.out.println("Port:"+txtReader.web_server_port);
        // The rules are rebuilt and stored in txtReader.ipRangeList before the server is
        // constructed, so the list matches the current black or white list setting at start.
        create_ip_rule(txtReader);

        // kill_previous_server is true, so any earlier instance held by this object is stopped
        // first. Element 0 of the result is a status string: onStartCommand treats "0" as failure
        // and element 1 as the message.
        String[] startWebServerResArray = restart_http_server(txtReader.web_server_port,true);
        int startWebServerRes = BaseActivity.str_to_int(startWebServerResArray[0]);

        // 1: start result
        sendMessage(1,startWebServerRes);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("WBReaderWebService", "onDestroy()");

        if (httpServer != null){
            httpServer.stopServer();
        }
    }

    /**
     * Only started use is supported. Every request arrives through onStartCommand, and binding
     * throws UnsupportedOperationException.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Sends a broadcast that stays inside the app, with action "HTTP_BROADCAST"; receivers read
     * actionCode and extra_int. In this class, actionCode 1 carries a start result and actionCode
     * 4 carries the value from getServerRunningStatus.
     */
    public void sendMessage(int actionCode,int extra_int) {
        Intent intent = new Intent("HTTP_BROADCAST");

        intent.putExtra("actionCode", actionCode);
        intent.putExtra("extra_int", extra_int);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        System.out.println("SendMessageToWBReaderSetting/actionCode="+actionCode+",extra_int="+extra_int);
    }


    /**
     * Linear, case-insensitive membership test. getIPAddress uses it so that IPv6 text differing
     * only in hex letter case counts once. Each element is cast to String, so a list holding other
     * types throws ClassCastException; an empty list gives false.
     */
    public static boolean is_duplicate(List list , String checkStr){
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            String s = (String)iterator.next();
            if (s.equalsIgnoreCase(checkStr)){
                return true;
            }

        }

        return false;
    }

    /**
     * Both overloads go through the String form, which parses with BaseActivity.str_to_int and
     * then calls Integer.toHexString. The output is lowercase and unpadded, e.g. 10 gives "a" and
     * 192 gives "c0", so callers pad to width themselves.
     */
    public static String dec2hex(int dec){

        return dec2hex(String.valueOf(dec));
    }

    public static String dec2hex(String dec){
        int out_int = BaseActivity.str_to_int(dec);
        return Integer.toHexString(out_int);
    }
    /**
     * Same pattern as dec2hex: the unpadded Integer.toBinaryString output, e.g. 5 gives "101".
     * toBinaryString left-pads each piece to 8 or 16 bits.
     */
    public static String dec2bin(int dec){

        return dec2bin(String.valueOf(dec));
    }

    /**
     * Text that is not valid hex is printed and treated as 0, giving "0". Input above 7fffffff
     * also overflows Integer.parseInt and ends as "0". Callers here pass one IPv6 group, such as
     * "ffff" giving sixteen ones, or one byte.
     */
    public static String hex2bin(String hex){
        int out_int = 0;
        try {
            out_int = Integer.parseInt(hex,16);
        } catch (NumberFormatException e) {
            e.printStackTrace(); }

        return dec2bin(out_int);
    }
    public static String dec2bin(String dec){
        int out_int = BaseActivity.str_to_int(dec);
        return Integer.toBinaryString(out_int);
    }

    /**
     * Invalid bits are printed and give 0. A 32-bit string starting with 1 exceeds the int range
     * and also gives 0. Callers here pass 8- or 16-bit slices, which fit.
     */
    public static int bin2dec(String bin){
        int out_int = 0;
        try { out_int = Integer.parseInt(bin,2); } catch (NumberFormatException e) {
            e.printStackTrace(); }

        return out_int;
    }

    public static String ipv4_to_ipv6_part(String ipv4){
        String full_ipv6 = ipv4_to_full_ipv6(ipv4);
        if(full_ipv6.length() > 30){
            return full_ipv6.substring(30);
        }else{
            return full_ipv6;
        }

    }

    public static String ipv4_to_full_ipv6(String ipv4){
        try {
            String[] ipv4_array = ProcessText.fast_split(ipv4,".",4);
            for (int i=0;i < ipv4_array.length;i++){
                String hex = dec2hex(ipv4_array[i]);
                hex = BaseActivity.str_pad_left_zero(hex,2);
                ipv4_array[i] = hex;
            }
            return "0000:0000:0000:0000:0000:ffff:"+ipv4_array[0]+ipv4_array[1]+":"+ipv4_array[2]+ipv4_array[3];
        } catch (Exception e) {
            // fall through to the all-zero address
        }

        // Any exception during the split or the conversion falls back to the unspecified address,
        // so callers get a 39-character string instead of an exception.
        return "0000:0000:0000:0000:0000:0000:0000:0000";

    }

    /**
     * Extends a 32-bit IPv4 bit string with a fixed prefix of zeros and then ones, so it lands
     * where ipv4_to_full_ipv6 addresses land after toBinaryString. create_ip_rule uses it on
     * prefix bounds computed in 32-bit space. Any other length, such as a 128-bit IPv6 result,
     * passes through unchanged.
     */
    public static String padding_ipv4_binary_to_ipv6(String ipv4_binary){
        if(ipv4_binary.length() == 32){
            return "000000000000000000000000000000000000000000000000000000000000000000000000000000001111111111111111" + ipv4_binary;
        }else{
            return ipv4_binary;
        }

    }

    public static boolean isValidIPv4(String ipv4){
        String regx = "^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$";
        return ipv4.matches(regx);


    }

    /**
     * 39 is the length of a fully written IPv6 address, so longer text is rejected before any
     * parsing. Text containing ':' is treated as IPv6: non-ASCII characters are refused, then
     * Guava's InetAddresses.isInetAddress decides. Anything else must pass isValidIPv4.
     */
    public static boolean isValidIP(String ip){
        if(ip.length() > 39){
            return false;
        }else{
            boolean is_IPv6 = isIPv6(ip);
            if(!is_IPv6){
                return isValidIPv4(ip);
            }else{
                for(int i=0;i<ip.length();i++){
                    int c = ip.charAt(i);
                    if(c > 127){
                        return false;
                    }
                }
                return InetAddresses.isInetAddress(ip);
            }

        }

    }

    /**
     * Expands a possibly compressed IPv6 address to eight lowercase four-digit groups. A leading
     * or trailing "::" first gets a "0", so the split leaves only the middle field empty. That
     * empty field is replaced by enough "0000" groups to reach eight. Example: "::1" becomes
     * "0::1", with fields "0", "", "1"; count is 8-3+1 = 6, giving
     * 0000:0000:0000:0000:0000:0000:0000:0001.
     */
    public static String toFullIPv6(String shortIPv6) {
        try {
            StringBuilder sb = new StringBuilder();
            if(shortIPv6.startsWith("::")){
                shortIPv6 = "0"+shortIPv6;
            }

            if(shortIPv6.endsWith("::")){
                shortIPv6 = shortIPv6+"0";
            }

            String[] addrList = ProcessText.fast_split(shortIPv6,":");

            int skip_v4 = 0;
            if(addrList.length >= 1){
                String lastAddr = addrList[addrList.length-1];
                if(isValidIPv4(lastAddr)){
                    addrList[addrList.length-1] = ipv4_to_ipv6_part(lastAddr);
                    skip_v4 = 1;
                }
            }

            // With more than eight fields, no zero groups are built, and the fields are padded and
            // joined as they are.
            if(addrList.length <= 8){
                int count = 8 - addrList.length + 1 - skip_v4;
                for (int i=0;i < count;i++) {
                    sb.append("0000:");
                }
            }
            String zero = sb.toString();
            if (zero.endsWith(":")){
                zero = zero.substring(0,zero.length()-1);
            }

            for (int i=0;i < addrList.length;i++) {
                String addr = addrList[i];
                if(addr.equals("")){
                    addr = zero;
                }else{
                    addr = BaseActivity.str_pad_left_zero(addr,4);
                }

                addrList[i] = addr;
            }

            String out_ip = ProcessText.str_impload(addrList,":");
            return out_ip.toLowerCase();
        } catch (Exception e) {
            // fall through to the all-zero address
        }

        // Any exception yields the all-zero full address instead of propagating.
        return "0000:0000:0000:0000:0000:0000:0000:0000";

    }

    /**
     * Produces 32 bits for a valid IPv4 string (four 8-bit pieces). Otherwise it reads the input
     * as eight colon groups of hex (16 bits each, 128 in total). Compressed IPv6 text is not
     * expanded here, so callers normalize first. A group that is not hex becomes sixteen zeros.
     */
    public static String toBinaryString(String ip) {
        boolean is_IPv4 = isValidIPv4(ip);
        String[] addrList;
        if (is_IPv4){
            addrList = ProcessText.fast_split(ip,".",4);
            for(int i = 0; i < addrList.length; i++){
                String bin = dec2bin(addrList[i]);
                bin = BaseActivity.str_pad_left_zero(bin,8);
                addrList[i] = bin;
            }
        }else{
            addrList = ProcessText.fast_split(ip,":",8);

            for(int i = 0; i < addrList.length; i++){
                String bin = hex2bin(addrList[i]);
                bin = BaseActivity.str_pad_left_zero(bin,16);
                addrList[i] = bin;
            }
        }

        return BaseActivity.str_impload(addrList,"");
    }

    /**
     * Reverses toBinaryString for 128 bits: each 16-bit slice becomes a hex group, padded to four
     * digits when add_zero is true. Any other length returns the eight initial "0000" groups.
     */
    public static String binaryStrToIPv6Address(String binaryStr,boolean add_zero) {
        String[] addrList = new String[]{"0000","0000","0000","0000","0000","0000","0000","0000"};
        if(binaryStr.length() == 128){
            for(int i = 0; i < 8; i++){
                String hex_str = dec2hex( bin2dec(binaryStr.substring(i*16,(i+1)*16)) );
                if(add_zero == true){
                    hex_str = BaseActivity.str_pad_left_zero(hex_str,4);
                }
                addrList[i] = hex_str;
            }
        }
        return ProcessText.str_impload(addrList,":");

    }
    public static String hexStrToIPv4Address(String hexStr) {
        String[] addrList = new String[]{"0","0","0","0"};
        if(hexStr.length() == 8){
            for(int i = 0; i < 4; i++){
                String bin_str = hex2bin( hexStr.substring(i*2,(i+1)*2) );
                int dec = bin2dec(bin_str);
                addrList[i] = String.valueOf(dec);
            }
        }
        return ProcessText.str_impload(addrList,".");

    }

    /**
     * Shortens a full eight-group address for display. A mapped address comes back as dotted IPv4,
     * detected by the result differing from the input. Otherwise the first run of two or more
     * "0000:" groups becomes ":". Loopback becomes ":0001" and then "::0001"; fe80 followed by
     * seven zero groups becomes "fe80::0000" and then "fe80::". Non-zero groups keep their leading
     * zeros.
     */
    public static String toReadableMinifyIPv6Address(String ipv6) {
        String mapped_ip = toMappedIPv4Address(ipv6,false);
        if(!mapped_ip.equals(ipv6)){
            return mapped_ip;
        }

        Pattern p = Pattern.compile("(0000:){2,}",Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(ipv6);
        ipv6 = m.replaceFirst(":");
        // Replacing a leading run leaves a single ':' at the start, so a second one is added to
        // form "::"; the all-zero address ends as "::".
        if (ipv6.startsWith(":")) {
            ipv6 = ":" + ipv6;
        }
        //結尾::0000 可以合併成1個:
        if (ipv6.endsWith("::0000")) {
            ipv6 = ipv6.substring(0,ipv6.length()-4);
        }

        return ipv6;

    }

    /**
     * Returns true when every character equals 'f' (isHighHex) or '0'. Matching is case-sensitive,
     * so "FFFF" fails, and an empty string returns true.
     */
    public static boolean isAllLowHighHex(String check_str, boolean isHighHex){
        int need_hex;
        if(isHighHex ==true){
            need_hex = 'f';
        }else{
            need_hex = '0';
        }

        for(int i=0;i<check_str.length();i++){
            int hex = check_str.charAt(i);
            if (hex != need_hex){
                return false;
            }
        }

        return true;

    }


    /**
     * Recognizes the ::ffff:a.b.c.d layout. Groups one to five must be all '0' and group six all
     * 'f'; then groups seven and eight are joined and read as four bytes, which needs exactly
     * eight hex characters. Otherwise the possibly expanded input is returned, which is how
     * toReadableMinifyIPv6Address tells the two cases apart.
     */
    public static String toMappedIPv4Address(String ipv6_address,boolean isFullIPv6) {
        //0000:0000:0000:0000:0000:ffff:ipv4_hex_ip
        if (isFullIPv6 == true){
            ipv6_address = toFullIPv6(ipv6_address);
        }

        String[] ipv6_array = ProcessText.fast_split(ipv6_address,":",8);
        if(ipv6_array.length == 8 && isAllLowHighHex(ipv6_array[0],false) && isAllLowHighHex(ipv6_array[1],false) && isAllLowHighHex(ipv6_array[2],false) && isAllLowHighHex(ipv6_array[3],false) && isAllLowHighHex(ipv6_array[4],false) && isAllLowHighHex(ipv6_array[5],true)){
            return hexStrToIPv4Address(ipv6_array[6]+ipv6_array[7]);
        }else {
            return ipv6_address;
        }
    }

    public static String[] getIPRangeByPrefix(String ip_binary,int prefix_length){

        String[] ip_range_binary = {"00000000000000000000000000000000","00000000000000000000000000000000"};

        // A prefix of zero or less is treated as 1, so "/0" yields the half whose first bit
        // matches the address.
        if (prefix_length <= 0){
            prefix_length = 1;
        }

        // A prefix at or beyond the width (32 for IPv4, 128 otherwise) describes one address,
        // which is returned as both bounds.
        if(ip_binary.length() == 32){
            if(prefix_length >= 32){
                return new String[]{ip_binary,ip_binary};
            }
        }else{
            if(prefix_length >= 128){
                return new String[]{ip_binary,ip_binary};
            }
        }
        try {
            int host_bit_count = ip_binary.length() - prefix_length;
            String prefix_binary = ip_binary.substring(0,prefix_length);
            StringBuilder min_binary = new StringBuilder();
            StringBuilder max_binary = new StringBuilder();

            for (int i=1;i<=host_bit_count;i++) {
                max_binary.append("1");
                min_binary.append("0");
            }
            ip_range_binary[0] = prefix_binary+min_binary;
            ip_range_binary[1] = prefix_binary+max_binary;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ip_range_binary;

    }

    /**
     * Left-pads both strings to 128 bits, then compares them byte by byte as values 0 to 255, most
     * significant first, returning 1, -1 or 0. Because of the padding, a 32-bit string compares as
     * a value in the lowest bits, not as its mapped form.
     */
    static public int binary_compare(String binaryStr1, String binaryStr2){
        binaryStr1 = BaseActivity.str_pad_left_zero(binaryStr1,128);
        binaryStr2 = BaseActivity.str_pad_left_zero(binaryStr2,128);

        int ip_data_count = 16;
        int binary_chunk_num = 8;

        for (int i = 0; i < ip_data_count; i++) {
            int a = bin2dec(binaryStr1.substring(binary_chunk_num*i,binary_chunk_num*(i+1)));
            int b = bin2dec(binaryStr2.substring(binary_chunk_num*i,binary_chunk_num*(i+1)));
            //compare_result
            if (a > b) {
                return 1;
            }else{
                if (b > a) {
                    return -1;
                }
            }

        }
        return 0;
    }

    /**
     * Same ordering as binary_compare, but on arrays from create_binary_dec, so sorting and
     * searching avoid parsing bit strings again. Both arrays need at least 16 entries.
     */
    static public int binaryDec_compare(int[] binaryStr1_dec, int[] binaryStr2_dec){
        int ip_data_count = 16;

        for (int i = 0; i < ip_data_count; i++) {
            int a = binaryStr1_dec[i];
            int b = binaryStr2_dec[i];
            //compare_result
            if (a > b) {
                return 1;
            }else{
                if (b > a) {
                    return -1;
                }
            }

        }
        return 0;
    }

    /**
     * Splits a bit string, left-padded to 128, into 16 byte values. IPRange stores these so that
     * comparisons use only integers.
     */
    static public int[] create_binary_dec(String binaryStr){
        int ip_data_count = 16;
        int[] dec_data = {0,0,0, 0,0,0, 0,0,0, 0,0,0, 0,0,0, 0};
        int binary_chunk_num = 8;

        binaryStr = BaseActivity.str_pad_left_zero(binaryStr,128);

        for (int i = 0; i < ip_data_count; i++) {
            dec_data[i] = bin2dec(binaryStr.substring(binary_chunk_num*i,binary_chunk_num*(i+1)));
        }
        return dec_data;
    }
    /**
     * Adds or subtracts one on a bit string of any length, working on a char copy. Adding turns
     * trailing 1s into 0s until the first 0 becomes 1 ("0111" to "1000"); subtracting mirrors it
     * ("1000" to "0111"). All 1s plus one wraps to all 0s, and all 0s minus one wraps to all 1s.
     */
    static public String binaryStr_add_min(String binaryStr,boolean add_min){
        char[] binary_array = binaryStr.toCharArray();
        if(add_min == true){//Add
            for (int i = binaryStr.length()-1; i >= 0; i--) {
                char a = binary_array[i];
                if (a == '0'){
                    a = '1';
                    binary_array[i] = a;
                    break;
                }else{
                    a = '0';
                    binary_array[i] = a;
                }

            }
        }else{//Min
            for (int i = binaryStr.length()-1; i >= 0; i--) {
                char a = binary_array[i];
                if (a == '1'){
                    a = '0';
                    binary_array[i] = a;
                    break;
                }else{
                    a = '1';
                    binary_array[i] = a;
                }

            }
        }

        return new String(binary_array);
    }



    /**
     * Turns a newline-separated list into sorted boundary points on the 128-bit address line. Each
     * IPRange records the allow state just below its address (before_allow), at it (include_allow)
     * and just above it (after_allow); null means not yet known. Mode 1 is a black list: allowed
     * by default, listed entries denied. Any other mode is a white list: denied by default, listed
     * entries allowed. Entries may be single addresses, "a-b" ranges or "ip/prefix" blocks.
     */
    static public List create_ip_rule(int web_ip_filter,String ip_list){

        List<IPRange> ipRangeList = new ArrayList<IPRange>();
        // Keyed by the 128-bit string, so two entries on the same boundary keep only the later
        // one, and an entry at the lowest or highest address replaces that sentinel.
        HashMap<String,IPRange> ipRangeMap = new HashMap<String,IPRange>();

        //預設允許存取全部IP
        boolean default_allow = true;
        boolean include_allow = false;
        // 1: allow all except black list
        if (web_ip_filter == 1) {
            default_allow = true;
            include_allow = false;

            // Sentinels at the lowest and highest addresses give every address a point at or below
            // it and fix both ends of the walk below. Their include state and the side facing the
            // list both hold the default.
            ipRangeMap.put("00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000",new IPRange("00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000",false,true,true,true));
            ipRangeMap.put("11111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111",new IPRange("11111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111",true,true,false,true));

        }else{
            default_allow = false;
            include_allow = true;
            ipRangeMap.put("00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000",new IPRange("00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000",true,false,false,false));
            ipRangeMap.put("11111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111",new IPRange("11111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111",false,false,true,false));

        }

        // Every entry is converted to a 128-bit point, so IPv4 and IPv6 entries share one
        // ordering.
        String[] splitResultArray = ProcessText.fast_split(ip_list,"\n");

        // Each line is parsed separately, and a failing line (an address isValidIP rejects, too)
        // is only printed. Later lines are still applied.
        for(String eachLine:splitResultArray){
            try {
                eachLine = ProcessText.trim_space_tab_line(eachLine);
                if (eachLine.equals("*") || eachLine.equals("")) {
                    continue;
                }

                // A range becomes two points. The start is unknown below and inside on its upper
                // side; the end is inside on its lower side and unknown above.
                if (eachLine.contains("-")){
                    String[] dashSplitResult = ProcessText.fast_split(eachLine,"-",2);
                    String ip1 = dashSplitResult[0].toLowerCase().trim();
                    String ip2 = dashSplitResult[1].toLowerCase().trim();
                    if (!isValidIP(ip1) || !isValidIP(ip2)) throw new IllegalArgumentException("IP 格式有誤: " + eachLine);
                    if (isValidIPv4(ip1)){
                        ip1 = ipv4_to_full_ipv6(ip1);
                    }else{
                        ip1 = toFullIPv6(ip1);
                    }

                    if (isValidIPv4(ip2)){
                        ip2 = ipv4_to_full_ipv6(ip2);
                    }else{
                        ip2 = toFullIPv6(ip2);
                    }

                    String bin1 = toBinaryString(ip1);
                    String bin2 = toBinaryString(ip2);
                    int compare_ipv6_result = binary_compare(bin1,bin2);
                    if(compare_ipv6_result == 1){//bin1 > bin2
                        //bin2 始 bin1 迄
                        String bin2_temp = bin2;
                        bin2 = bin1;
                        bin1 = bin2_temp;
                    }

                    if(compare_ipv6_result == 0){
                        ipRangeMap.put(bin1,new IPRange(bin1,null,include_allow,null,default_allow));
                    }else{
                        ipRangeMap.put(bin1,new IPRange(bin1,null,include_allow,include_allow,default_allow));
                        ipRangeMap.put(bin2,new IPRange(bin2,include_allow,include_allow,null,default_allow));
                    }

                }else{
                    if (eachLine.contains("/")){
                        String[] forwardSlashSplitResult = ProcessText.fast_split(eachLine,"/",2);
                        String ip = forwardSlashSplitResult[0].toLowerCase().trim();
                        int prefix = BaseActivity.str_to_int(forwardSlashSplitResult[1].toLowerCase().trim());
                        if (!isValidIP(ip)) throw new IllegalArgumentException("IP 格式有誤: " + eachLine);
                        if (isIPv6(ip)){
                            ip = toFullIPv6(ip);
                        }
                        String ip_binary = toBinaryString(ip);
                        String[] min_max_array = getIPRangeByPrefix(ip_binary,prefix);
                        String min_str = padding_ipv4_binary_to_ipv6(min_max_array[0]);
                        String max_str = padding_ipv4_binary_to_ipv6(min_max_array[1]);

                        if (min_str.equals(max_str)){
                            ipRangeMap.put(min_str,new IPRange(min_str,null,include_allow,null,default_allow));
                        }else{
                            ipRangeMap.put(min_str,new IPRange(min_str,null,include_allow,include_allow,default_allow));
                            ipRangeMap.put(max_str,new IPRange(max_str,include_allow,include_allow,null,default_allow));
                        }
                    }else{
                        // A single address is one point with both sides unknown; the walk below
                        // fills them in.
                        String ip = eachLine;
                        if (!isValidIP(ip)) throw new IllegalArgumentException("IP 格式有誤: " + eachLine);
                        if (isValidIPv4(ip)){
                            ip = ipv4_to_full_ipv6(ip);
                        }else{
                            ip = toFullIPv6(ip);
                        }
                        String ip_binary = toBinaryString(ip);
                        ipRangeMap.put(ip_binary,new IPRange(ip_binary,null,include_allow,null,default_allow));
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Map values enter the list in hash order and are then sorted ascending by address, which
        // find_index_by_ip_binary_dec relies on.
        for (String keyCode : ipRangeMap.keySet()) {
            IPRange ipRange = ipRangeMap.get(keyCode);
            ipRangeList.add(ipRange);
        }
        ipRangeMap.clear();

        Collections.sort(ipRangeList, new Comparator<IPRange>() {
            @Override
            public int compare(IPRange o1, IPRange o2) {
                return binaryDec_compare(o1.binaryDec,o2.binaryDec);
            }
        });



        //優化區間範圍至最小
        for(int i = ipRangeList.size()-1;i >= 0; i--){
            IPRange range = ipRangeList.get(i);
            if (i-1 >= 0){
                IPRange previousRange = ipRangeList.get(i-1);
                if(range.before_allow == null){
                    if(previousRange.after_allow != null){
                        //繼承前一個IP
                        range.setBefore_allow(previousRange.after_allow);
                    }else{
                        //設為新的before與before_before
                        previousRange.setAfter_allow(default_allow);
                        range.setBefore_allow(default_allow);
                    }
                }else{
                    previousRange.setAfter_allow(range.before_allow);
                }
            }else{
                //Min
                if(range.before_allow == null){
                    //設為新的before
                    range.setBefore_allow(default_allow);
                }
            }

            // A point whose three states agree marks no change and is dropped, except at either
            // end. Removing index i does not disturb the walk, because the loop only moves to
            // lower indices.
            if(range.after_allow != null && range.before_allow != null){
                if(range.after_allow == range.before_allow){
                    if (range.after_allow == range.include_allow){
                        if(i != 0 && i != ipRangeList.size()-1){
                            ipRangeList.remove(i);
                        }
                    }
                }
            }
        }

        return ipRangeList;

    }

    /**
     * Any web_ip_filter other than 1 uses the white list with mode 0. The list is stored in
     * txtReader.ipRangeList as well as returned.
     */
    static public List create_ip_rule(TxtReader txtReader){

        List<IPRange> ipRangeList;

        //預設允許存取全部IP
        if (txtReader.web_ip_filter == 1){
            ipRangeList = create_ip_rule(1,txtReader.web_black_list);
        }else{
            ipRangeList = create_ip_rule(0,txtReader.web_white_list);
        }

        txtReader.ipRangeList = ipRangeList;
        return ipRangeList;
    }

    /**
     * Symbol that IPRule.toString puts in front of allowed and denied lines.
     */
    static public String getAllowString(boolean allow_ip){
        if(allow_ip == true){
            //U+2B55 heavy large circle
            return String.valueOf(Character.toChars(0x2B55));
        }else{
            //U+274C cross mark
            return String.valueOf(Character.toChars(0x274C));
        }
    }

    /**
     * One display line: a single address when binaryB is null, otherwise an inclusive span,
     * together with its allow state. toString shortens both ends, separates the symbol with an
     * ideographic space, and prints a span whose ends match as one address.
     */
    public static class IPRule {
        boolean allowed;
        String binaryA;
        String binaryB;

        IPRule(String binaryA, String binaryB, boolean allowed){
            this.binaryA = binaryA;
            this.binaryB = binaryB;
            this.allowed = allowed;
        }
        public String toString(){
            String ipA = binaryA;
            String ipB = binaryB;

            if(ipA != null){
                ipA = toReadableMinifyIPv6Address(binaryStrToIPv6Address(binaryA,true));
            }

            if(ipB != null){
                ipB = toReadableMinifyIPv6Address(binaryStrToIPv6Address(binaryB,true));
            }

            String rangeStr = "";

            if(ipA == null || ipB == null){
                rangeStr = getAllowString(allowed)+"　"+ipA;
            }else{
                if(ipA.equals(ipB)){
                    rangeStr = getAllowString(allowed)+"　"+ipA;
                }else{
                    rangeStr = getAllowString(allowed)+"　"+ipA+" ~ "+ipB;
                }
            }
            return rangeStr;
        }
    }

    /**
     * Renders the rule list for display. Each point adds a single-address rule with its include
     * state. The gap to the next point adds a span from getAfterBinaryStr to the next point's
     * getBeforeBinaryStr, so an end sharing the gap's state is folded into the span; otherwise the
     * span stops one address away. Those getters fill null sides with default_allow, so this call
     * changes the IPRange objects.
     */
    static public String verbose_ip_rule(int web_ip_filter,List<IPRange> ipRangeList){

        // Fallback state for a gap whose lower point has no after state.
        boolean web_ip_filter_allow = BaseActivity.int_to_bool(web_ip_filter);

        List<IPRule> allowRangeList = new ArrayList<IPRule>();

        for(int i = 0;i < ipRangeList.size(); i++){
            IPRange ipRange = ipRangeList.get(i);
            allowRangeList.add(new IPRule(ipRange.binaryStr,null,ipRange.include_allow));

            if(i+1 < ipRangeList.size()){
                IPRange nextIPRange = ipRangeList.get(i+1);
                String begin = ipRange.getAfterBinaryStr();
                String end = nextIPRange.getBeforeBinaryStr();
                int compare = binary_compare(begin,end);
                // A begin past end means the two points are adjacent and there is no gap to show.
                if (compare==-1){
                    //begin < end
                    if(ipRange.after_allow != null){
                        allowRangeList.add(new IPRule(begin,end,ipRange.after_allow));
                    }else{
                        allowRangeList.add(new IPRule(begin,end,web_ip_filter_allow));
                    }
                }else{
                    if (compare == 0){
                        if(ipRange.after_allow != null){
                            allowRangeList.add(new IPRule(begin,end,ipRange.after_allow));
                        }else{
                            allowRangeList.add(new IPRule(begin,end,web_ip_filter_allow));
                        }
                    }
                }

            }

        }

        StringBuilder out_str = new StringBuilder();
        for(int i = 0;i < allowRangeList.size(); i++){
            IPRule ipRule = allowRangeList.get(i);
            int add_i = i+1;
            if(add_i < allowRangeList.size()){
                IPRule nextIPRule = allowRangeList.get(add_i);
                if(ipRule.binaryB == null){
                    if(ipRule.binaryA.equals(nextIPRule.binaryA)){
                        continue;
                    }
                }

            }
            int minus_i = i-1;
            if(minus_i >= 0){
                IPRule beforeIPRule = allowRangeList.get(minus_i);
                if(ipRule.binaryB == null){
                    if(ipRule.binaryA.equals(beforeIPRule.binaryB)){
                        continue;
                    }
                }
            }


            out_str.append(ipRule.toString());
            out_str.append("\n");

        }
        return out_str.toString();
    }


    /**
     * Decides access for one client address. A zone suffix after '%' is dropped, the text is
     * expanded to 128 bits, and the list is searched for the highest point at or below it. An
     * exact match returns that point's include state. An address between points takes the lower
     * point's after state, or the default when that is null. The default comes from web_ip_filter
     * through BaseActivity.int_to_bool and also applies when no point is found.
     */
    static public boolean isIPAllowed(int web_ip_filter,List<IPRange> ipRangeList, String ip){

        boolean default_allow_ip = BaseActivity.int_to_bool(web_ip_filter);

        int i = ip.indexOf("%");
        if(i >= 0){
            ip = ip.substring(0, i);
        }

        if(isValidIPv4(ip)){
            ip = ipv4_to_full_ipv6(ip);
        }else{
            ip = toFullIPv6(ip);
        }

        String ip_binary = toBinaryString(ip);
        int[] ip_binary_dec = create_binary_dec(ip_binary);

        int list_i = find_index_by_ip_binary_dec(ipRangeList,ip_binary_dec);

        if(list_i < 0){
            System.out.println("isIPAllowed: NOT FOUND!!");
            return default_allow_ip;
        }


        IPRange ip_range = ipRangeList.get(list_i);

        if(ip_range.binaryStr.equals(ip_binary)){
            return ip_range.include_allow;
        }else{

            if (ip_range.after_allow != null){
                return ip_range.after_allow;
            }else{
                return default_allow_ip;
            }

        }

    }


    /**
     * One boundary point of the rule list. The sides use Boolean so that null can mean undecided
     * until create_ip_rule's walk or the getters fill them, using default_allow. A string that is
     * not 128 characters long leaves binaryStr and binaryDec at their initial values.
     */
    public static class IPRange {
        public String binaryStr = "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
        public int[] binaryDec = {0,0,0, 0,0,0, 0,0,0, 0,0,0, 0,0,0, 0};
        public Boolean before_allow = true;
        public Boolean include_allow = true;
        public Boolean after_allow = true;
        public boolean default_allow = false;

        public IPRange(String binaryStr, Boolean before_allow, Boolean include_allow, Boolean after_allow,boolean default_allow){

            if(binaryStr.length() == 128){
                this.binaryStr = binaryStr;
                this.binaryDec = create_binary_dec(binaryStr);
            }

            this.before_allow = before_allow;
            this.include_allow = include_allow;
            this.after_allow = after_allow;
            this.default_allow = default_allow;

        }

        /**
         * These setters take a primitive boolean, so passing a null Boolean throws on unboxing.
         * create_ip_rule checks for null before each call.
         */
        public void setBefore_allow(boolean before_allow){
            this.before_allow = before_allow;
        }
        public void setAfter_allow(boolean after_allow){
            this.after_allow = after_allow;
        }

        /**
         * Returns the last address of the gap below this point: the point itself when the lower
         * side shares the point's state, otherwise the address one less. A null before_allow is
         * first set to default_allow, and that change stays on the object.
         */
        public String getBeforeBinaryStr(){
            if(before_allow == null){
                before_allow = default_allow;
            }
            if (before_allow == include_allow){
                return binaryStr;
            }else{
                return binaryStr_add_min(binaryStr,false);
            }
        }
        /**
         * Mirror of getBeforeBinaryStr: the first address of the gap above, which is the point
         * itself or the address one more.
         */
        public String getAfterBinaryStr(){
            if(after_allow == null){
                after_allow = default_allow;
            }
            if (after_allow == include_allow){
                return binaryStr;
            }else{
                return binaryStr_add_min(binaryStr,true);
            }
        }
        /**
         * Shows the point as a shortened IPv6 address or, for a mapped address, as dotted IPv4.
         */
        public String toString(){
            String ipv6Str = binaryStrToIPv6Address(binaryStr,true);
            return toReadableMinifyIPv6Address(ipv6Str);
        }
    }

    /**
     * Half-open test ip1 <= ip < ip2 on byte arrays. The search uses it to find an address lying
     * between a point and the next one.
     */
    static public boolean is_exact_in_two_ip(int[] ip_binary_dec,int[] ip1,int[] ip2){

        int compare_result_1 = binaryDec_compare(ip_binary_dec,ip1);
        int compare_result_2 = binaryDec_compare(ip_binary_dec,ip2);

        if (compare_result_1 == 0 || compare_result_1 == 1){
            if (compare_result_2 == -1){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }



    /**
     * Binary search over points sorted ascending by binaryDec. An exact match returns its index.
     * When the middle point is below the address and the address lies before the next point, the
     * middle is returned, giving the highest point at or below the address. Returns -1 for a null
     * or empty list, or when no bracket is found, e.g. an address above the last point.
     */
    public static int find_index_by_ip_binary_dec(List<IPRange> ipRangeList,int[] ip_binary_dec){
        int start_i = 0;
        int end_i = 0;
        int find_i = -1;
        if (ipRangeList == null){
            return -1;
        }
        if(ipRangeList.size() == 0){
            return -1;
        }

        start_i = 0;
        end_i = ipRangeList.size()-1;

        while (start_i <= end_i) {
            // Adding half the distance to start, instead of halving start+end, keeps the sum from
            // overflowing.
            int middle = (end_i-start_i)/ 2 + start_i;
            IPRange mid = ipRangeList.get(middle);
            int compare_result = binaryDec_compare(mid.binaryDec,ip_binary_dec);
            if (compare_result == 1){
                end_i = middle - 1;
            }else{
                if (compare_result == -1){
                    start_i = middle + 1;
                    if (ipRangeList.size()-1 >= start_i){
                        IPRange nextIP = ipRangeList.get(start_i);
                        //IP在兩個IP中間，回傳最小那個IP
                        if( is_exact_in_two_ip(ip_binary_dec,mid.binaryDec,nextIP.binaryDec) == true ){
                            return middle;
                        }
                    }
                }else{
                    return middle;
                }

            }

        }


        return find_i;
    }

    /**
     * Only checks for a colon; isValidIP does the actual validation.
     */
    public static boolean isIPv6(String ip){
        return ip != null && ip.contains(":");
    }

    /**
     * Lists the device's non-loopback addresses on every network interface; with localOnly, only
     * link-local and site-local ones are kept. Duplicates are detected case-insensitively on the
     * address with any IPv6 "%zone" suffix removed. Returns a two-element list: element 0 holds
     * the addresses as reported, and element 1 the matching stripped forms in the same order. An
     * exception stops the scan and returns what was collected so far.
     */
    public static List getIPAddress(boolean localOnly) {

        List local_ip_list = new ArrayList();
        List check_duplicate_list = new ArrayList();

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        String checkAddr = sAddr;

                        boolean isIPv6 = isIPv6(sAddr);
                        if (isIPv6) {
                            int delim = sAddr.lastIndexOf("%"); // drop ip6 zone suffix
                            if (delim >= 0){
                                checkAddr = sAddr.substring(0, delim);
                            }
                        }

                        if(localOnly){
                            if (addr.isLinkLocalAddress() == true
                                    || addr.isSiteLocalAddress() == true) {

                                if (is_duplicate(check_duplicate_list,checkAddr)){
                                    continue;
                                }

                                local_ip_list.add(sAddr);
                                check_duplicate_list.add(checkAddr);


                                System.out.println("==================");
                                System.out.println("ip = " + sAddr);

                                System.out.println("isLinkLocalAddress = " + addr.isLinkLocalAddress() + " / isSiteLocalAddress = " + addr.isSiteLocalAddress());
                                System.out.println("==================");
                            }

                        }else{
                            if (is_duplicate(check_duplicate_list, checkAddr)==false){
                                local_ip_list.add(sAddr);
                                check_duplicate_list.add(checkAddr);

                                System.out.println("==================");
                                System.out.println("ip = " + sAddr);

                                System.out.println("isLinkLocalAddress = " + addr.isLinkLocalAddress() + " / isSiteLocalAddress = " + addr.isSiteLocalAddress());
                                System.out.println("==================");

                            }

                        }

                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        List return_list = new ArrayList();
        return_list.add(local_ip_list);
        return_list.add(check_duplicate_list);
        return return_list;
    }

    /**
     * With kill_previous_server, the held server is stopped to release its port before a new one
     * binds. Otherwise a running server is kept and {"1","already running"} is returned. A new
     * HTTPServer gets a port passed through getSafePortInt and a fixed pool of eight threads, and
     * the result of startServer is returned.
     */
    public String[] restart_http_server(int web_server_port,boolean kill_previous_server){
        if (kill_previous_server == true){
            // Use close method to free the port number if the port number was applied before

            if (httpServer != null){
                httpServer.stopServer();
            }
        }else{
            if(httpServer != null){
                if (httpServer.server_running == true){
                    System.out.println("HTTP already running.");
                    return new String[] {"1","already running"};
                }
            }
        }

        httpServer = new HTTPServer(this,getSafePortInt(web_server_port));
        httpServer.setAsyncRunner(new HTTPServer.BoundRunner(Executors.newFixedThreadPool(8)));

        return httpServer.startServer();
    }

    /**
     * Returns 0 when no server has been created; otherwise server_running converted by
     * BaseActivity.bool_to_int.
     */
    public int getServerRunningStatus(){
        int serverRunningStatus = 0;

        if(httpServer != null){
            serverRunningStatus = BaseActivity.bool_to_int(httpServer.server_running);
        }

        return serverRunningStatus;
    }

    /**
     * Handles the "action" int extra. Action 2 stops the server and reports the status with code
     * 4. Actions 1 and 3 rebuild the rules and restart; an "init" extra keeps an already running
     * server instead of replacing it. Action 4 only reports the status, and missing or unknown
     * actions do nothing. With START_STICKY the system may recreate the service with a null
     * intent, which the null check absorbs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TxtReader txtReader = (TxtReader)getApplicationContext();
        String[] startWebServerResArray = null;
        Log.v("WBReaderWebService", "onStartCommand");

        if (intent != null){
            if(intent.getExtras() != null){
                BaseBundle bundle = intent.getExtras();
                if (intent.getExtras().containsKey("action") == true ){
                    int actionNumber = intent.getExtras().getInt("action", -1);
                    System.out.println("actionCode:"+actionNumber);

                    switch(actionNumber){
                        case 2: // shutdown

                            if(httpServer != null){
                                httpServer.stopServer();
                            }
                            System.out.println("kill port:"+txtReader.web_server_port);
                            sendMessage(4,getServerRunningStatus());
                            break;
                        case 1: // restart
                        case 3: // restart and show the port toast
                            System.out.println("Port:"+txtReader.web_server_port);
                            create_ip_rule(txtReader);
                            startWebServerResArray = restart_http_server(txtReader.web_server_port,!bundle.containsKey("init"));
                            // Unlike onCreate, this path broadcasts a plain 0 or 1 rather than the
                            // parsed result, and shows element 1 as the failure reason.
                            if (startWebServerResArray[0].equals("0")){
                                toast_long(getString(R.string.code_fail_to_start_http_server) + "\n" + startWebServerResArray[1]);
                                sendMessage(1,0);
                            }else{
                                if (actionNumber == 3){
                                    toast_long(getString(R.string.code_start_http_server_change_port)
                                            +"\n Port:"+txtReader.web_server_port);
                                }
                                sendMessage(1,1);
                            }
                            break;
                        case 4: // status query
                            sendMessage(4,getServerRunningStatus());
                            break;

                    }
                }
            }
        }
        return Service.START_STICKY;
    }

    /**
     * Posts to the main looper so it can be called from any thread. The previous toast stored on
     * the application object is cancelled first, so a new message replaces it instead of queueing.
     */
    public void toast_long(final String msg) {
        Handler handler = new Handler(Looper.getMainLooper()); //主線程
        handler.post(new Runnable() {
            @Override
            public void run() {
                TxtReader txtReader = (TxtReader)getApplicationContext();
                if (txtReader.myShortToast != null){
                    txtReader.myShortToast.cancel();
                }
                txtReader.myShortToast = null;
                txtReader.myShortToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                txtReader.myShortToast.show();
            }
        });

    }

    /**
     * Ports below 1024, which are privileged on Android's Linux base, or above 65535, the TCP
     * maximum, fall back to 8089. For example, 80 becomes 8089 while 8080 is kept.
     */
    static public int getSafePortInt(int port_int){
        int safe_port = 8089;


        if (port_int < 1024){
            port_int = safe_port;
        }
        if(port_int > 65535){
            port_int = safe_port;
        }

        return port_int;
    }

}
