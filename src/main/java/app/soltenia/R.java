package app.soltenia;

/**
 * 资源 ID，编码为 packageId<<24 | typeId<<16 | entryId。
 */
public final class R {

    public static final class mipmap {
        public static final int ic_launcher = 0x7F020000;
        public static final int ic_launcher_fg = 0x7F020001;
    }

    public static final class color {
        public static final int ic_launcher_bg = 0x7F010000;
    }

    public static final class string {
        public static final int app_name = 0x7F030000;
    }

    public static final class xml {
        public static final int network_security_config = 0x7F040000;
    }
}
