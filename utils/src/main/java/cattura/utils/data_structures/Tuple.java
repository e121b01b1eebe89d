/*
 * Small value holders: Partial pairs a three-way outcome with a message and is made only through
 * its TYPE constants, and TwoTuple pairs two values made through make.
 */
package cattura.utils.data_structures;

public final class Tuple
{
    private Tuple() {}

    /** An outcome that may hold only in part, with a message saying why. */
    public static final class Partial
    {
        public enum TYPE
        {
            FALSE, PARTIALLY, TRUE;

            public Partial asPartial() {return new Partial(this, "");}

            public Partial asPartial(final String message) {return new Partial(this, message);}

            /**
             * PARTIALLY and TRUE both count as valid; only FALSE does not.
             */
            public boolean isAtLeastPartiallyValid() {return this != FALSE;}
        }

        private final TYPE   _type;
        private final String _message;

        private Partial(final TYPE type, final String message)
        {
            _type = type;
            _message = message;
        }

        public TYPE getType() {return _type;}

        public String getMessage() {return _message;}

        /**
         * An empty message, as asPartial() gives, prints the type alone, e.g. TRUE; with the
         * message "late" it prints TRUE: late.
         */
        @Override
        public String toString() {return _type + (_message.isEmpty() ? "" : ": " + _message);}
    }

    public static final class TwoTuple<A, B>
    {
        private final A _first;
        private final B _second;

        private TwoTuple(final A first, final B second)
        {
            _first = first;
            _second = second;
        }

        public static <A, B> TwoTuple<A, B> make(final A first, final B second) {return new TwoTuple<>(first, second);}

        /**
         * String concatenation prints a null element as null.
         */
        @Override
        public String toString() {return "(" + _first + ", " + _second + ")";}
    }
}
