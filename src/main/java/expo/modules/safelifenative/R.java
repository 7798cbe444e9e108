package expo.modules.safelifenative;

public final class R {
    private R() {}

    public static final class drawable {
        public static int sl24_tile_sos = 0x7f080132;

        private drawable() {}
    }

    public static final class raw {
        public static int sl24_sos_alarm = 0x7f110024;

        private raw() {}
    }

    public static final class xml {
        public static int sl24_data_extraction_rules = 0x7f15000b;

        private xml() {}
    }
}
