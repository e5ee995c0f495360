// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
// A plain chat screen: the user's messages are kept on the device, as no server can answer them.
package io.jaldafen.android.core.main;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ChatActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView history = new TextView(this);
		history.setText(String.join("\n", cqb.messages));
		ScrollView scroll = new ScrollView(this);
		scroll.addView(history);
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		EditText input = new EditText(this);
		root.addView(input);
		Button send = new Button(this);
		send.setText(android.R.string.ok);
		send.setOnClickListener(v -> {
			String text = input.getText().toString().trim();
			if (text.isEmpty()) return;
			cqb.messages.add(text);
			history.setText(String.join("\n", cqb.messages));
			input.setText("");
		});
		root.addView(send);
		setContentView(root);
	}
}
