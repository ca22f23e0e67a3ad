/*
 * Formats and checks a card-number field. filter runs before each edit, dropping input that would
 * exceed the brand's length and adding spaces to typed text. afterTextChanged then stores the
 * digits, performs any deletion filter queued and normalizes the spaces. isValid checks the stored
 * digits against the brand length and the Luhn sum.
 */
package app.support;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import io.card.payment.CardType;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public final class CardNumberWatcher implements InputValidator {

	/**
	 * Space positions for 15 digits, as in 1234 567890 12345; 16 digits, as in 1234 5678 9012
	 * 3456, use 4, 9 and 14.
	 */
	private static int[] groupPositionsLong = { 4, 11 };
	private static int[] groupPositionsShort = { 4, 9, 14 };

	private String text;
	/**
	 * Set by filter when a deletion removes the space at a group position, as when "1234 5" loses
	 * index 4. afterTextChanged then also deletes the digit before it and resets this to 0.
	 */
	private int pendingDeletePos = 0;

	public CardNumberWatcher() {
	}

	public CardNumberWatcher(String cardNumber) {
		this.text = cardNumber;
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		// Do nothing
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		// Do nothing
	}

	@Override
	public void afterTextChanged(Editable editable) {
		text = DigitUtils.digitsOnly(editable.toString());

		final CardType brand = CardType.fromCardNumber(text);

		if (pendingDeletePos > 1) {
			int start = pendingDeletePos;
			int end = pendingDeletePos - 1;
			pendingDeletePos = 0;
			if (start > end) {
				editable.delete(end, start);
			}
		}

		for (int j = 0; j < editable.length(); j++) {
			char ch = editable.charAt(j);
			// Auto-add spaces
			if (brand.numberLength() == 15 && (j == 4 || j == 11)
					|| brand.numberLength() == 16 && (j == 4 || j == 9 || j == 14)) {
				if (ch != ' ') {
					editable.insert(j, " ");
				}
			} else {
				if (ch == ' ') {
					editable.delete(j, j + 1);
					// Steps back after a removal so the character that moved into position j is
					// checked too.
					j--;
				}
			}
		}
	}

	@Override
	public CharSequence filter(CharSequence charSequence, int i, int i1, Spanned spanned, int i2, int i3) {
		// Digits of the text as it would be after this change
		final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(spanned);
		spannableStringBuilder.replace(i2, i3, charSequence, i, i1);

		final String tempDestNumber = DigitUtils.digitsOnly(spannableStringBuilder.toString());
		final CardType brand = CardType.fromCardNumber(tempDestNumber);
		final int maxLength = brand.numberLength();
		// Max length (15 or 16)
		if (tempDestNumber.length() > maxLength) {
			// An empty return rejects the whole change, so a 17th digit for a 16-digit brand is
			// dropped.
			return "";
		}
		// Auto-add spaces
		final SpannableStringBuilder stringBuilder = new SpannableStringBuilder(charSequence);
		final int[] groupPositions = maxLength == 15 ? groupPositionsLong : groupPositionsShort;
		int dstart = i2 - (i3 - i2);
		for (int j = 0; j < groupPositions.length; ++j) {
			if (charSequence.length() == 0 && i2 == groupPositions[j]
					&& spanned.charAt(i2) == ' ') {
				pendingDeletePos = groupPositions[j];
			}
			// Recomputed for each group because i1 grows with every added space. For a 16-digit
			// brand, typing "5" (source 0 to 1) at 3 in "123" spans 3 to 4 and so covers 4.
			// insertPos 1 equals i1, and "5 " is returned.
			int dend = i2 + i1 - (i3 - i2);
			if (dstart <= groupPositions[j] && dend >= groupPositions[j]) {
				final int insertPos = groupPositions[j] - i2;
				if (insertPos == i1 || (insertPos >= 0 && insertPos < i1
						&& stringBuilder.charAt(insertPos) != ' ')) {
					stringBuilder.insert(insertPos, " ");
					++i1;
				}
			}
		}
		return stringBuilder;
	}

	@Override
	public boolean isValid() {
		if (TextUtils.isEmpty(text)) {
			return false;
		}
		final CardType brand = CardType.fromCardNumber(text);
		if (text.length() != brand.numberLength()) {
			return false;
		}
		// Luhn checksum
		int position = 0, sum = 0;
		// The second row maps digit d to the digit sum of 2d, such as 7 to 14 to 5, and is used
		// for every second digit from the right.
		int[][] factoral = { { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, { 0, 2, 4, 6, 8, 1, 3, 5, 7, 9 } };
		CharacterIterator ci = new StringCharacterIterator(text);
		for (char c = ci.last(); c != CharacterIterator.DONE; c = ci.previous()) {
			if (Character.isDigit(c)) {
				sum += factoral[position++ & 1][c - 48];
			} else {
				return false;
			}
		}
		return sum % 10 == 0;
	}

	@Override
	public boolean isEmpty() {
		return TextUtils.isEmpty(text);
	}

	@Override
	public String getText() {
		return text;
	}
}
