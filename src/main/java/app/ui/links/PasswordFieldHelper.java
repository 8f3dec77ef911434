package app.ui.links;

import android.widget.EditText;

import com.cisco.jabber.utils.JabberUtils;

import java.nio.charset.Charset;

import app.security.SecureBytes;

/**
 * Helper class to handle a password field.
 *
 * When a saved password is set, the field shows 8 '*' instead of it.
 * While the field still shows that mask, the saved password is returned;
 * otherwise the text typed into the field is returned.
 */
public class PasswordFieldHelper {
    /**
     * Text shown in the field in place of a saved password.
     */
    private static final SecureBytes PASSWORD_MASK = new SecureBytes("********".getBytes(Charset.forName("UTF-8")));

    /**
     * Null when no password is saved; then getPassword returns whatever is typed in the field.
     */
    private SecureBytes savedPassword;
    private final EditText passwordView;

    public PasswordFieldHelper(EditText passwordView) {
        this.passwordView = passwordView;
    }

    /**
     * @return the saved password if the field shows the mask, else the text in the field
     */
    public SecureBytes getPassword() {
        final SecureBytes secureBytes = JabberUtils.toSecureBufferFromEditText(passwordView);
        // Comparison is by content, so typing exactly eight '*' returns the saved password, not
        // the typed text.
        return PASSWORD_MASK.equals(secureBytes) ? savedPassword : secureBytes;
    }

    /**
     * Set Password.
     *
     * @param newPassword if it is null, will clear the password.
     */
    public void setPassword(SecureBytes newPassword) {
        savedPassword = newPassword;
        if (newPassword == null) {
            passwordView.setText("");
        } else {
            // Must match the bytes of PASSWORD_MASK, or getPassword would never recognize the
            // mask.
            passwordView.setText("********");
        }
    }
}
