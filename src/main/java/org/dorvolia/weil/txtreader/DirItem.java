/*
 * A folder node in a tree keyed by md5_k, linked upward by parent_md5 and downward through
 * childDirItems, which are filled by addChild. The recursive map methods flatten every descendant
 * at any depth into a map from the descendant's key to one ancestor key chosen by the caller.
 */
package org.dorvolia.weil.txtreader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DirItem {
    public int Index = -1;
    public String file_name;
    public String md5_k;
    public int book_count;
    public int book_theme;
    public int marked;
    public long addtime;
    public long lasttime;
    public int undefine;
    public String parent_md5;

    public List<DirItem> childDirItems;

    DirItem(int Index, String file_name, String md5_k, int book_count, int book_theme, int marked, long addtime, long lasttime, int undefine, String parent_md5) {
        this.Index = Index;
        this.file_name = file_name;
        this.md5_k = md5_k;
        this.book_count = book_count;
        this.book_theme = book_theme;
        this.marked = marked;
        this.addtime = addtime;
        this.lasttime = lasttime;
        this.undefine = undefine;
        this.parent_md5 = parent_md5;

        childDirItems = new ArrayList<>();
    }

    public void increaseBookCount(){
        book_count++;
    }

    public void addChild(DirItem item){
        childDirItems.add(item);
    }

    /**
     * Depth-first walk. Every descendant maps to the same parent_k, not its direct parent. When a
     * key appears twice, the first mapping stays.
     */
    private HashMap<String, String> getChildHashMap(List<DirItem> input_list, HashMap<String, String> output, String parent_k){
        for(int i=0; i<input_list.size(); i++){
            DirItem tmp = input_list.get(i);
            if(!output.containsKey(tmp.md5_k)){
                output.put(tmp.md5_k, parent_k);
            }
            output = getChildHashMap(tmp.childDirItems, output, parent_k);
        }
        return output;
    }

    public HashMap<String, String> getAllRecursiveChildHashMap(){
        HashMap<String, String> output = new HashMap<>();
        return getChildHashMap(this.childDirItems, output, this.md5_k);
    }
    /**
     * Lets a caller add to an existing map and supply the ancestor key.
     */
    public HashMap<String, String> getAllRecursiveChildHashMap(HashMap<String, String> output, String parent_k){
        return getChildHashMap(this.childDirItems, output, parent_k);
    }
}
