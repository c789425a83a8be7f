package com.prirarix.bridge.agent.app.ui.componenet.textfield;

import javafx.scene.control.TextField;

/**
 * 带掩码的文本框
 * <p>
 * In the mask, D stands for a digit, W for a letter or digit, and any other character is shown as
 * it stands. Typed input is limited to what the mask accepts and the fixed characters are put in
 * by the field: under "DDDD DDDD" the plain text 12345678 shows as "1234 5678". setText takes the
 * text as it is; getPlainText leaves out the fixed characters in either case.
 */
public class MaskTextField extends TextField {

	private static final char DIGIT = 'D';

	private static final char LETTER_OR_DIGIT = 'W';

	private String mask;

	public MaskTextField() {
		super();
	}

	public MaskTextField(String mask) {
		super();
		setMask(mask);
	}

	public String getMask() {
		return mask;
	}

	public void setMask(String mask) {
		String plain = getPlainText();
		this.mask = mask == null || mask.isEmpty() ? null : mask;
		setPlainText(plain);
	}

	public String getPlainText() {
		String text = getText() == null ? "" : getText();
		return mask == null ? text : plain(text, 0);
	}

	public void setPlainText(String plainText) {
		String text = plainText == null ? "" : plainText;
		setText(mask == null ? text : format(plain(text, -1)));
	}

	@Override
	public void replaceText(int start, int end, String text) {
		if (mask == null) {
			super.replaceText(start, end, text);
			return;
		}
		String current = getText() == null ? "" : getText();
		String prefix = plain(current.substring(0, start), 0);
		String removed = plain(current.substring(start, end), start);
		String suffix = plain(current.substring(end), end);
		String inserted = plain(text == null ? "" : text, -1);
		// Deleting only fixed characters deletes the character in front of them.
		if (removed.isEmpty() && inserted.isEmpty() && start < end && !prefix.isEmpty()) {
			prefix = prefix.substring(0, prefix.length() - 1);
		}
		String plain = prefix + inserted + suffix;
		if (!accepts(plain)) {
			return;
		}
		super.replaceText(0, current.length(), format(plain));
		positionCaret(displayEnd(prefix.length() + inserted.length()));
	}

	private static boolean isSlot(char c) {
		return c == DIGIT || c == LETTER_OR_DIGIT;
	}

	private static boolean isLetterOrDigit(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	/**
	 * Keeps the letters and digits of text, leaving out the mask's fixed characters where they stand
	 * at their place (offset is the position of text in the field, -1 for text not in it).
	 */
	private String plain(String text, int offset) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int position = offset + i;
			if (offset >= 0 && position < mask.length() && !isSlot(mask.charAt(position)) && c == mask.charAt(position)) {
				continue;
			}
			if (isLetterOrDigit(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private boolean accepts(String plain) {
		int index = 0;
		for (int i = 0; i < mask.length() && index < plain.length(); i++) {
			char m = mask.charAt(i);
			if (!isSlot(m)) {
				continue;
			}
			char c = plain.charAt(index++);
			if (m == DIGIT && !(c >= '0' && c <= '9')) {
				return false;
			}
		}
		return index == plain.length();
	}

	/**
	 * Puts the plain characters into the mask's slots. Fixed characters are shown up to the last
	 * character given, and all of them once every slot is filled; characters beyond the slots are
	 * dropped.
	 */
	private String format(String plain) {
		int slots = 0;
		for (char m : mask.toCharArray()) {
			if (isSlot(m)) {
				slots++;
			}
		}
		StringBuilder sb = new StringBuilder();
		int index = 0;
		for (char m : mask.toCharArray()) {
			if (isSlot(m)) {
				if (index >= plain.length()) {
					break;
				}
				sb.append(plain.charAt(index++));
			} else if (index < plain.length() || index == slots) {
				sb.append(m);
			}
		}
		return sb.toString();
	}

	/**
	 * The caret position just after the given number of plain characters.
	 */
	private int displayEnd(int count) {
		if (count == 0) {
			return 0;
		}
		int seen = 0;
		for (int i = 0; i < mask.length(); i++) {
			if (isSlot(mask.charAt(i)) && ++seen == count) {
				return Math.min(i + 1, getLength());
			}
		}
		return getLength();
	}
}
