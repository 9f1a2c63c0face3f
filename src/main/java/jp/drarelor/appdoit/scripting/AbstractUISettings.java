/*
 * Holds the UI customisation points for the script windows: the factory that builds the list and
 * editor UI, and the decorator applied to script menu items. Once a factory is installed through
 * setUIFactory, it sits behind a private wrapper that catches everything the factory throws and
 * routes it to the subclass's showError. The window code therefore keeps running when a
 * user-supplied factory fails. Later setUIFactory calls replace the wrapped delegate rather than
 * the wrapper. The default factory is used unwrapped until the first such call.
 */
package jp.drarelor.appdoit.scripting;

import java.io.IOException;

import jp.drarelor.appdoit.ui.DefaultUIFactory;
import jp.drarelor.appdoit.ui.NullMenuItemDecorator;

public abstract class AbstractUISettings {

    /**
     * Starts as a plain DefaultUIFactory with no wrapper, so its exceptions propagate to the
     * caller until setUIFactory is first called.
     */
    private UIFactory factory = new DefaultUIFactory() ;

    /**
     * Delegating factory that catches every Throwable, Errors included, and passes it to
     * showError. Because of this, none of its four methods actually throws the declared
     * IOException.
     */
    private class UIFactoryWrapper implements UIFactory {

        private UIFactory factory ;

        public UIFactoryWrapper(UIFactory factory) {
            if(factory == null) {
                throw new IllegalArgumentException() ;
            }
            this.factory = factory ;
        }

        @Override
        public void end(UIFactory.ScriptListContext context) throws IOException {
            try {
                factory.end(context) ;
            } catch(Throwable th) {
                showError(th) ;
            }
        }

        @Override
        public void endEditing(UIFactory.ScriptEditorContext context) throws IOException {
            try {
                factory.endEditing(context) ;
            } catch(Throwable th) {
                showError(th) ;
            }
        }

        @Override
        public void start(UIFactory.ScriptListContext context) throws IOException {
            try {
                factory.start(context) ;
            } catch(Throwable th) {
                showError(th) ;
            }
        }

        @Override
        public void startEditing(UIFactory.ScriptEditorContext context) throws IOException {
            try {
                factory.startEditing(context) ;
            } catch(Throwable th) {
                showError(th) ;
            }
        }

    }

    /**
     * Starts as a NullMenuItemDecorator, so getMenuItemDecorator returns that object until a
     * decorator is set.
     */
    private MenuItemDecorator decorator = new NullMenuItemDecorator() ;

    public AbstractUISettings() {
    }

    /**
     * UIファクトリーの処理中に発生した例外を表示する。
     * @param th 例外
     */
    protected abstract void showError(Throwable th) ;

    /**
     * スクリプトメニューに追加したアイテムを装飾するためのオブジェクトを取得する。
     * @return 装飾オブジェクト
     */
    public MenuItemDecorator getMenuItemDecorator() {
        return decorator ;
    }

    /**
     * スクリプトメニューに追加したアイテムを装飾するためのオブジェクトを設定する。
     * @param decorator 装飾オブジェクト
     */
    public void setMenuItemDecorator(MenuItemDecorator decorator) {
        this.decorator = decorator ;
    }

    /**
     * @return UIファクトリー
     */
    public UIFactory getUIFactory() {
        return factory ;
    }

    public void setUIFactory(UIFactory factory) {
        if(factory == null) {
            throw new IllegalArgumentException() ;
        }
        // Reusing the existing wrapper swaps the delegate in place. Anyone already holding the
        // object from getUIFactory uses the new factory from then on.
        if(this.factory instanceof UIFactoryWrapper) {
            UIFactoryWrapper wrapper = (UIFactoryWrapper) this.factory ;
            wrapper.factory = factory ;
        } else {
            this.factory = new UIFactoryWrapper(factory) ;
        }
    }

}
