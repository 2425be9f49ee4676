package de.dfki.sds.atic.jenatic;

import de.dfki.sds.atic.ac.User;

import org.apache.jena.sparql.util.Context;
import org.apache.jena.sparql.util.Symbol;

/**
 * Says on whose behalf a call runs. {@link #EMPTY} names no user.
 */
public class InvocationContext {

    /** Key of the user in a Jena {@link Context}. */
    public static final Symbol USER = Symbol.create("urn:atic:invocation:user");

    public static final InvocationContext EMPTY = new InvocationContext(null);

    private final User user;

    private InvocationContext(User user) {
        this.user = user;
    }

    public static Builder builder() {
        return new Builder();
    }

    public User getUser() {
        return user;
    }

    /**
     * Puts this context's user into the given Jena context (or removes the user there), so that
     * later reads through a dataset with that context run as this user.
     */
    public void transferContext(Context context) {
        if (user == null) {
            context.remove(USER);
        } else {
            context.set(USER, user);
        }
    }

    public static class Builder {

        private User user;

        public Builder() {
        }

        public Builder fromUser(User user) {
            this.user = user;
            return this;
        }

        public InvocationContext build() {
            return new InvocationContext(user);
        }
    }
}
