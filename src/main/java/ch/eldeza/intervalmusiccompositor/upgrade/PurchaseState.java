/*
 * Pairs an UpgradeTier with an optional purchase token; BASIC_STATE is the shared token-less basic
 * state.
 */
package ch.eldeza.intervalmusiccompositor.upgrade;

public class PurchaseState {
    public static final PurchaseState BASIC_STATE = new PurchaseState();

    private final UpgradeTier mode;
    private String token;

    private PurchaseState() {
        this.mode = UpgradeTier.BASIC;
    }

    public PurchaseState(final UpgradeTier mode, final String token) {
        this.mode = mode;
        this.token = token;
    }

    public UpgradeTier getMode() {
        return mode;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        // Gives the tier name, plus a space and the token when one is set; BASIC_STATE prints just
        // "BASIC".
        return mode + (token != null ? " " + token : "");
    }
}
