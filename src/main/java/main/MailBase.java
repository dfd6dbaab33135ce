/*
 * Base email hook; sendEmail sends nothing here and always returns true.
 */
package main;

public class MailBase {
    public boolean sendEmail(String to, String subject, String body) {
        return true;
    }
}
