/*
 * Base for business classes: initBizClz builds one with the no-argument constructor, then passes
 * the MDK to init.
 */
package net.fennono.android.mdk;

public class MagicBiz {

    public MDK mdk;

    public MagicBiz() {

    }

    public void init(MDK mdk) {
        this.mdk = mdk;
    }

    public MagicBiz(MDK mdk) {
        this.mdk = mdk;
    }

    public void activity() {
    }

    public void service() {
    }
}
