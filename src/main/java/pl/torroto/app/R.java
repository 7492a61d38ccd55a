package pl.torroto.app;

public final class R {
    private R() {}

    public static final class color {
        public static int tlo = 0x7f020004;

        private color() {}
    }

    public static final class mipmap {
        public static int ikona = 0x7f080000;

        private mipmap() {}
    }

    public static final class style {
        public static int Motyw = 0x7f0a0000;

        private style() {}
    }
}
