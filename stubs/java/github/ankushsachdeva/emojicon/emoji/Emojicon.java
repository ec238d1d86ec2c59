// Stand-in for the emoji keyboard library's Emojicon: a plain replacement so the app runs under Robolectric.
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {
	private final String emoji;

	public Emojicon(String emoji) {
		this.emoji = emoji;
	}

	public String getEmoji() {
		return emoji;
	}
}
