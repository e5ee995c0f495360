/*
 * Drives the support chat through the app, with each test signing up its own account against the
 * shared test server and then acting as the chat SDK or the push service would. The tests check
 * that the drawer's help icon starts ChatActivity. They check that a new-message broadcast or a
 * chat push starts BubbleService with the message text once overlay drawing is allowed. They check
 * that a push token received before sign-up reaches both the server and the chat SDK only at
 * sign-up. They check that an unread conversation switches the drawer icon until the chat is
 * opened, and that a deleted account's unread chat does not show for the next user.
 */
package app.posservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.firebase.messaging.RemoteMessage;
import com.mellelor.App;
import com.mellelor.BubbleService;
import com.mellelor.PushService;
import com.mellelor.activity.ActProfile;
import com.mellelor.activity.ActWork;

import io.jaldafen.android.core.main.ChatActivity;
import io.jaldafen.android.core.main.cqb;
import io.jaldafen.android.presentation.mvp.view_entities.notifications.IncomingMessage;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** The support chat: opened from the drawer header, an incoming message shown as a bubble, its pushes and unread conversations. */
@RunWith(RobolectricTestRunner.class)
public class SupportChatTest {
    @ClassRule
    public static final Jobs.Server server = new Jobs.Server();

    @Test
    public void chatOpensFromTheDrawerHeader() {
        server.use();
        ActWork work = Jobs.signUp("help@shop.test", "secret12");
        work.findViewById(R.id.iv_menu_ask).performClick();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void incomingMessageStartsTheBubbleWithItsText() {
        server.use();
        ActWork work = Jobs.signUp("bubble@shop.test", "secret12");
        ShadowSettings.setCanDrawOverlays(true);
        // The broadcast is made explicit to this app's package and carries a text message from the
        // admin side for conversation c1 under NEW_MESSAGE_ARG.
        work.sendBroadcast(new Intent("io.jaldafen.android.CQ_SDK_NEW_MESSAGE_ACTION").setPackage(work.getPackageName())
                .putExtra("NEW_MESSAGE_ARG", new IncomingMessage(IncomingMessage.DirectionMessage.ADMIN_TO_USER,
                        IncomingMessage.MessageType.TEXT, "Hello from support", "c1")));
        // Delivers the broadcast to the app's receiver, which starts the bubble service checked
        // below.
        ShadowLooper.idleMainLooper();
        Intent bubble = shadowOf(App.getInstance()).getNextStartedService();
        assertEquals(BubbleService.class.getName(), bubble.getComponent().getClassName());
        // The bubble receives the message text as the ARG.message extra.
        assertEquals("Hello from support", bubble.getStringExtra("ARG.message"));
    }

    /**
     * Builds a data-only push with a conversation id and a body and no notification part. The
     * builder's address argument only names the target.
     */
    private static RemoteMessage chatPush(String conversation, String text) {
        return new RemoteMessage.Builder("support@fcm.googleapis.com").addData("conversation_id", conversation).addData("body", text).build();
    }

    @Test
    public void pushTokenGoesWithTheSignUpAndToTheChatAndAChatPushShowsTheBubble() {
        server.use();
        cqb.deInit(); // as a fresh process has it: the chat is set up only at sign-in, whichever test ran before
        PushService push = Robolectric.setupService(PushService.class);
        push.onNewToken("device-token-1");
        // With the chat SDK deinitialised, the token received here is not handed to it yet.
        assertNull(cqb.getPushToken());
        Jobs.signUp("push@shop.test", "secret12");
        // At sign-up the token goes both to the server, which records it per e-mail, and to the
        // chat SDK.
        assertEquals("device-token-1", server.stub().pushToken("push@shop.test"));
        assertEquals("device-token-1", cqb.getPushToken());

        ShadowSettings.setCanDrawOverlays(true);
        // The same service instance now takes a chat push, which is expected to start the bubble
        // with the push's body.
        push.onMessageReceived(chatPush("c1", "Your order is ready"));
        ShadowLooper.idleMainLooper();
        Intent bubble = shadowOf(App.getInstance()).getNextStartedService();
        assertEquals(BubbleService.class.getName(), bubble.getComponent().getClassName());
        assertEquals("Your order is ready", bubble.getStringExtra("ARG.message"));
    }

    @Test
    public void unreadConversationShowsInTheDrawerUntilTheChatIsOpened() {
        server.use();
        ActWork work = Jobs.signUp("unread@shop.test", "secret12");
        Robolectric.setupService(PushService.class).onMessageReceived(chatPush("c2", "Any news?"));
        ShadowLooper.idleMainLooper();
        ImageView ask = work.findViewById(R.id.iv_menu_ask);
        // The drawable's resource id shows which icon is set: the active one marks the unread
        // conversation c2.
        assertEquals(R.drawable.nd_support_active, shadowOf(ask.getDrawable()).getCreatedFromResId());

        // Opening the chat is expected to switch the icon back to the plain one.
        ask.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.nd_support, shadowOf(ask.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void chatOfADeletedAccountIsNotCarriedToTheNextUser() {
        server.use();
        ActWork first = Jobs.signUp("first@shop.test", "secret12");
        Robolectric.setupService(PushService.class).onMessageReceived(chatPush("c3", "For the first user"));
        first.findViewById(R.id.iv_avatar).performClick();
        ActProfile profile = Robolectric.buildActivity(ActProfile.class, shadowOf(first).getNextStartedActivity()).setup().get();
        // The delete button opens a sheet that asks for the password before the delete button in
        // that sheet is pressed.
        profile.findViewById(R.id.col_btn_delete).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.et_password)).setText("secret12");
        sheet.findViewById(R.id.btn_del).performClick();
        // The second account is made only after the profile screen has finished.
        Jobs.await(profile::isFinishing);

        ImageView ask = Jobs.signUp("second@shop.test", "secret12").findViewById(R.id.iv_menu_ask);
        ShadowLooper.idleMainLooper();
        // The unread push for c3 belonged to the deleted account, so the new account's drawer
        // shows the plain icon.
        assertEquals(R.drawable.nd_support, shadowOf(ask.getDrawable()).getCreatedFromResId());
    }
}
