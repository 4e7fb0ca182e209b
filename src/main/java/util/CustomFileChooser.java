/*
 * A file chooser that shares its starting directory through Environment. Each non-null file read
 * back via getSelectedFile is recorded there, and the next open dialog starts in that directory.
 */
package util;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

import lorvovik.Environment;

public class CustomFileChooser extends JFileChooser {
  public CustomFileChooser(){
    super();
  }
  public CustomFileChooser(String fileName){
    super( fileName );
  }
  public CustomFileChooser(File f){
    super( f );
  }
  public void setSelectedFile( File f ){
    // ファイル選択モードではディレクトリを選択しない
    if (getFileSelectionMode()==FILES_ONLY && f!=null && f.isDirectory()){
      return;
    }
    super.setSelectedFile( f );
  }
  public File getSelectedFile(){
    File f= super.getSelectedFile();
    if(f!=null){
      // This happens on every call, so merely querying the selection updates the shared directory.
      Environment.setLastAccessDir(f);
    }
    return f;
  }
  public int showOpenDialog(Component parent){
    setCurrentDirectory(new File(Environment.lastAccessDir));
    return super.showOpenDialog(parent);
  }
}
