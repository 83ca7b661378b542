/*
 * Base for invite screens that sends invites by SMS. When the invite fragment asks to send to a
 * contact, it opens an SMS intent to that number with invite text naming the signed-in user. When
 * that activity returns RESULT_OK, it tells the fragment the SMS was sent. Subclasses must set
 * mInviteFragment, since the result handler calls it. Tapping a user opens their profile, passing
 * the user as a string.
 */
package com.dalsaria.melt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalsaria.melt.fragments.InviteFragment;
import com.dalsaria.melt.models.Contact;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.services.AuthService;

public abstract class AnInviteActivity extends AnActivity
        implements InviteFragment.listener {
    /*
     |--------------------------------------------------------------------------
     | Constants
     |--------------------------------------------------------------------------
     */
    private static final int REQ_SMS_INTENT = 1;

    /*
     |--------------------------------------------------------------------------
     | Variables
     |--------------------------------------------------------------------------
     */
    protected InviteFragment mInviteFragment;

    /*
     |--------------------------------------------------------------------------
     | Activity Overrides
     |--------------------------------------------------------------------------
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case REQ_SMS_INTENT:
                boolean success = (resultCode == Activity.RESULT_OK);
                if(success) {
                    // Only RESULT_OK counts as sent. A cancelled or other result leaves the
                    // fragment unchanged.
                    mInviteFragment.smsSent();
                }
                break;
        }
    }

    /*
     |--------------------------------------------------------------------------
     | Invite Fragment Overrides
     |--------------------------------------------------------------------------
     */
    @Override
    public void onInviteFragmentDone() {}

    @Override
    public void onInviteFragmentShowUser(User user) {
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("user", user.toString());
        startActivity(intent);
    }

    @Override
    public void onInviteFragmentSend(Contact contact) {
        String addresses = contact.number;
        String smsBody   = getString(R.string.text_sms_invite);
        // Replaces every "{{{username}}}" placeholder in the template with the current user's
        // name, so AuthService.user must be set.
        smsBody = smsBody.replace("{{{username}}}", AuthService.user.username());

        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        // The contact's number becomes the recipient of an smsto: Uri.
        smsIntent.setData(Uri.parse("smsto:" + addresses));
        smsIntent.putExtra("sms_body"     , smsBody);
        smsIntent.putExtra("exit_on_sent" , true);

        startActivityForResult(smsIntent, REQ_SMS_INTENT);
    }
}
