/*
 * Single-line text field in a monospaced font that holds at most cols characters of ASCII. It
 * notifies an optional FilledListener when it becomes full and again when it stops being full. The
 * limit and the notifications live in the nested LimitedDocument, which reads the field's cols_,
 * filled_ and fl_ on every edit.
 */
package util;

import java.awt.Font;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class LimitedField
  extends JTextField
{
  private int cols_;
  private boolean filled_;
  private FilledListener fl_;
  private LimitedField field_;

  public LimitedField(int cols)
  {
    super(cols);
    cols_ = cols;
    filled_ = false;
    fl_ = null;
    field_ = this;

    // set the default font to Monospaced
    Font font = this.getFont();
    setFont(new Font("Monospaced", font.getStyle(), font.getSize()));
  }

  public LimitedField(int cols, FilledListener fl)
  {
    super(cols);
    cols_ = cols;
    filled_ = false;
    fl_ = fl;
    field_ = this;
    // set the default font to Monospaced
    Font font = this.getFont();
    setFont(new Font("Monospaced", font.getStyle(), font.getSize()));
  }

  /**
   * Runs inside the JTextField constructor, before cols_ and fl_ are assigned, so the document
   * keeps only the field reference and reads those values at edit time.
   */
  protected Document createDefaultModel()
  {
    return new LimitedDocument(this);
  }

  static class LimitedDocument
    extends PlainDocument
  {
    final LimitedField field;

    LimitedDocument(LimitedField field)
    {
      this.field = field;
    }

    public void insertString(int offs, String in, AttributeSet a)
      throws BadLocationException
    {
      if (in == null) {
        return;
      }

      // allow characters from 0x01 up to 0x7F(DELETE) to enter
      char[] ch = in.toCharArray();
      for (int i = 0; i < ch.length; i ++) {
        if (0x01 <= ch[i] && ch[i] <= 0x7F) {
          continue;
        }
        ch[i] = 0x3F; // "?"
      }
      String str = new String(ch);

      int len = getLength();
      // Reaching or passing the limit keeps only the head of the new text. With cols 5 and 3
      // characters present, inserting "abcd" stores "ab" and fires filled once; the filled_ flag
      // stops repeat events until a removal.
      if (len + ch.length >= field.cols_) {
        super.insertString(offs, str.substring(0, field.cols_ - len), a);
        if (!field.filled_) {
          if (field.fl_ != null) {
            field.fl_.filled(new FilledEvent(field.field_));
          }

          field.filled_ = true;
        }
      } else {
        super.insertString(offs, str, a);
      }
    }

    public void remove(int offs, int len) throws BadLocationException
    {
      // Any removal of at least one character fires unfilled if the field was full, including the
      // removal made before a replacing insert.
      if (len > 0) {
        super.remove(offs, len);
        if (field.filled_) {
          if (field.fl_ != null) {
            field.fl_.unfilled(new FilledEvent(field.field_));
          }
          field.filled_ = false;
        }
      }
    }
  }

}
