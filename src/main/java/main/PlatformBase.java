package main;

/**
 * The store a flavor ships to. The engine receives getValue() through NativeCallBase.getPlatformType.
 */
public class PlatformBase {
    public enum Platform {
        None(0),
        GooglePlay(1),
        RuStoreOtherBilling(2);

        private final int value;

        Platform(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
