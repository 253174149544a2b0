package org.dorvolia.weil.txtreader;

/**
 * Holds one image entry: its file name, absolute source path, index and selection flag.
 * Orientation, width and height start at 0 and are set directly through the public fields.
 */
public class ImageObj {
    public String filename;
    public String sourceAbsPath;
    public boolean isSelected=false;
    public int index = -1;
    public int orientation = 0;
    public int width = 0;
    public int height = 0;

    ImageObj(int index, String filename,String sourceFile){
        this.filename = filename;
        this.sourceAbsPath = sourceFile;
        this.index = index;
    }

    public void setSelected(boolean result){
        this.isSelected = result;
    }

    public boolean isSelected(){
        return this.isSelected;
    }
}
