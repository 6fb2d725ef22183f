package com.braberix.api;

import java.math.BigInteger;

/**
 * Amount holds the sign itself: credits are non-negative and debits non-positive.
 */
public class Balance {

    private BigInteger amount;
    private Currency currency;

    /**
     * Default constructor. Sets Amount to ZERO and Currency to Unknown.
     */
    public Balance() {
        this.amount = BigInteger.ZERO;
        this.currency = Currency.Unknown;
    }

    /**
     * Create a Balance instance using the amount present, currency and check whether the balance is positive or negative
     * @param amount The Amount
     * @param currency The Currency
     * @param sign Value being credit ('C') or debit ('D')
     */
    public Balance(BigInteger amount, Currency currency, char sign) {
        this.amount = amount;
        this.currency = currency;
        // Applies the sign to the given amount, so a debit of 500 is stored as -500 whatever sign
        // the caller passed in.
        setSign(sign);
    }

    /**
     * Amount
     * @return Amount
     */
    public BigInteger getAmount() {
        return amount;
    }

    public void setAmount(BigInteger amount) {
        this.amount = amount;
    }

    /**
     * Currency
     * @return Currency
     */
    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    /**
     * <p>Define whether the amount is a negative or a positive amount</p>
     *
     * @param sign sign (C = credit. Positive value) or (D = debit. Negative value)
     * @throws IllegalArgumentException If value is not C or D
     */
    public void setSign(char sign) {
        if (sign == 'D') {
            // Only flips when the current sign disagrees, so calling setSign twice with the same
            // letter is idempotent; zero stays zero under either letter.
            if (amount.signum() == 1) {
                amount = amount.negate();
            }
        } else if (sign == 'C') {
            if (amount.signum() == -1) {
                amount = amount.negate();
            }
        } else {
            throw new IllegalArgumentException("Balance sign must be either 'C' or 'D'");
        }
    }

    /**
     * Indicates whether this Balance is a credit
     * @return {@link Boolean} Return true if positive
     */
    public boolean isPositive() {
        // A zero balance counts as positive.
        return !(isNegative());
    }

    /**
     * Indicates whether this Balance is a debit
     * @return {@link Boolean} Return true if negative
     */
    public boolean isNegative() {
        return amount.signum() == -1;
    }

    @Override
    public String toString() {
        return currency + " " + amount;
    }
}
