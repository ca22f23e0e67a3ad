package app.support;

import io.card.payment.CardType;

/**
 * The brand of a card number, as card.io's CardType tells it; its code is the full number length
 * of that brand (15 for American Express, 16 for Visa), or -1 when the brand is unknown.
 */
final class CardBrand {
    private final CardType type;

    private CardBrand(CardType type) {
        this.type = type;
    }

    static CardBrand fromNumber(String number) {
        return new CardBrand(CardType.fromCardNumber(number));
    }

    int getCode() {
        return type.numberLength();
    }
}
