import java.awt.Dimension;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

// Represents a text box that fires action events when user types text
// in it
public class ActiveTextField extends JTextField {

    /**
     * Document that fires the owning field's action event after every insert and remove, so
     * listeners hear each edit and not only Enter.
     */
    protected static class ActionMonitor extends PlainDocument {
        protected ActiveTextField textField;

        public ActionMonitor(ActiveTextField textField ) {
            super();
            this.textField = textField;
        }

	@Override
        public void insertString( int offset, String str, AttributeSet attr)
            throws BadLocationException {
            // The change is applied first so that listeners read the updated text.
            super.insertString(offset, str, attr);

            textField.fireAction();
        }

	@Override
        public void remove(int offs, int len) throws BadLocationException {
            super.remove(offs, len);
            textField.fireAction();
        }
    };

    public ActiveTextField() {
        // This line allows FileChoosePanel to resize the TextField horizontally
        setMaximumSize(new Dimension(super.getMaximumSize().width,
            getPreferredSize().height));
    }

    public ActiveTextField(int width) {
        super(width);
        // Keep the TextField at its preferred size
        setMaximumSize(getPreferredSize());
    }

    // Override JTextField's createDefaultModel method to use own monitor class
    @Override
    protected Document createDefaultModel() {
        // Runs inside the JTextField constructor, before this class's constructors run; the
        // monitor only stores the reference.
        return new ActionMonitor(this );
    }

    void fireAction() {
        fireActionPerformed();
    }
}
