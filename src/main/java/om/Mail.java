package om;

import android.content.Intent;
import android.net.Uri;

import main.AppActivityBase;
import main.MailBase;

/**
 * Hands the message to the device's mail app. Returns false when no app takes a mailto: intent.
 */
public class Mail extends MailBase {
    @Override
    public boolean sendEmail(String to, String subject, String body) {
        if (AppActivityBase.instance == null)
            return false;

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(to)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (intent.resolveActivity(AppActivityBase.instance.getPackageManager()) == null)
            return false;

        AppActivityBase.instance.startActivity(intent);
        return true;
    }
}
