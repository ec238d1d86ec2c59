// Stand-in for the emoji keyboard library's EmojiconsPopup: a row of emoji and a backspace key so the app runs under Robolectric.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

/**
 * Shows at the bottom one row of eight fixed emoji and a Del key; the shared listener sends a
 * tagged key's Emojicon, else a backspace. The library's popup instead pages emoji by category.
 */
public class EmojiconsPopup extends PopupWindow {

	public interface OnSoftKeyboardOpenCloseListener {
		void onKeyboardOpen(int keyBoardHeight);

		void onKeyboardClose();
	}

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	private static final String[] EMOJI = { "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83D\uDE09",
			"\uD83D\uDE0E", "\uD83D\uDE22", "\uD83D\uDE21", "\uD83D\uDC4D" };

	private final View rootView;
	private boolean keyBoardOpen;
	private OnSoftKeyboardOpenCloseListener keyboardListener;
	private EmojiconGridView.OnEmojiconClickedListener clickedListener;
	private OnEmojiconBackspaceClickedListener backspaceListener;

	public EmojiconsPopup(View rootView, Context context) {
		super(context);
		this.rootView = rootView;
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag() != null) {
					if (clickedListener != null)
						clickedListener.onEmojiconClicked((Emojicon) v.getTag());
				} else if (backspaceListener != null) {
					backspaceListener.onEmojiconBackspaceClicked(v);
				}
			}
		};
		LinearLayout keys = new LinearLayout(context);
		keys.setBackgroundColor(0xFFEEEEEE);
		for (String emoji : EMOJI) {
			TextView key = new TextView(context);
			key.setText(emoji);
			key.setTextSize(24);
			key.setGravity(Gravity.CENTER);
			key.setTag(new Emojicon(emoji));
			key.setOnClickListener(click);
			keys.addView(key, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		Button backspace = new Button(context);
		backspace.setText("Del");
		backspace.setOnClickListener(click);
		keys.addView(backspace, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.5f));
		setContentView(keys);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
	}

	// The keyboard counts as open when the visible part of the window is over 100px shorter than the window.
	public void setSizeForSoftKeyboard() {
		// Unlike the library, which also resizes the popup to the measured keyboard height, this
		// stub only tracks the open state.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect visible = new Rect();
				rootView.getWindowVisibleDisplayFrame(visible);
				int height = rootView.getRootView().getHeight() - visible.bottom;
				boolean open = height > 100;
				if (open == keyBoardOpen)
					return;
				keyBoardOpen = open;
				if (keyboardListener == null)
					return;
				if (open)
					keyboardListener.onKeyboardOpen(height);
				else
					keyboardListener.onKeyboardClose();
			}
		});
	}

	public boolean isKeyBoardOpen() {
		return keyBoardOpen;
	}

	public void showAtBottom() {
		showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
	}

	// No soft keyboard is awaited (none opens under Robolectric): the popup shows at once.
	public void showAtBottomPending() {
		showAtBottom();
	}

	public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
		keyboardListener = listener;
	}

	public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
		clickedListener = listener;
	}

	public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
		backspaceListener = listener;
	}
}
