/*
 * Builds the platform object held in the public field a by using a strategy that the static block
 * picks once from the SDK level. On level 19 and above the strategy passes an anonymous bridge to
 * a new d$1. On levels 16 to 18 it passes a smaller bridge to a new c$1. Below 16 it yields null.
 * Each bridge method calls back into a static method of this class, and those return only null or
 * false.
 */
package android.support.v4.view.a;

import android.os.Build;

import java.util.List;

public final class b {
    /**
     * Shared by every instance and set in the static initializer, so it is already chosen before
     * any constructor can run.
     */
    private static a_2 b_3;
    public final Object a;

    private static final class c extends d {
        c() {
        }

        @Override
        public final Object a(b owner) {
            // This bridge has four methods; d() appears only here, not in the level 16 to 18
            // variant below.
            return new d$1(new android.support.v4.view.a.d.a_2() {
                @Override
                public final boolean a() {
                    return b.b();
                }

                @Override
                public final List<Object> b() {
                    // The List from c() is discarded, and the bridge returns null whatever c()
                    // gives.
                    b.c();
                    return null;
                }

                @Override
                public final Object c() {
                    b.a();
                    return null;
                }

                @Override
                public final Object d() {
                    b.d();
                    return null;
                }
            });
        }
    }

    private static final class b_2 extends d {
        b_2() {
        }

        @Override
        public final Object a(b owner) {
            // Same calls as the level-19 bridge minus d(), matching the narrower interface it
            // implements.
            return new c$1(new android.support.v4.view.a.c.a_2() {
                @Override
                public final boolean a() {
                    return b.b();
                }

                @Override
                public final List<Object> b() {
                    b.c();
                    return null;
                }

                @Override
                public final Object c() {
                    b.a();
                    return null;
                }
            });
        }
    }

    /**
     * Fallback for SDK below 16 and base of the other two strategies; its a returns null, so the
     * no-argument constructor leaves field a null there.
     */
    static class d implements a_2 {
        d() {
        }

        @Override
        public Object a(b owner) {
            return null;
        }
    }

    interface a_2 {
        Object a(b owner);
    }

    // Select the implementation matching the platform version
    static {
        if (Build.VERSION.SDK_INT >= 19) {
            b_3 = new c();
        } else if (Build.VERSION.SDK_INT >= 16) {
            b_3 = new b_2();
        } else {
            b_3 = new d();
        }
    }

    public b() {
        // Passes this so the strategy can see its owner; for example on SDK 15 the field becomes
        // null.
        this.a = b_3.a(this);
    }

    /**
     * Stores the given object as is and skips the strategy entirely.
     */
    public b(Object obj) {
        this.a = obj;
    }

    public static android.support.v4.view.a.a_2 a() {
        return null;
    }

    public static boolean b() {
        return false;
    }

    public static List<android.support.v4.view.a.a_2> c() {
        return null;
    }

    public static android.support.v4.view.a.a_2 d() {
        return null;
    }
}
