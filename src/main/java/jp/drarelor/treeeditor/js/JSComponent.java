/*
 * Declares a wrapper over a core object of type T that hands out its core for plain use, for
 * attaching and for detaching, and reports a type name and its parent wrapper.
 */
package jp.drarelor.treeeditor.js;

/**
 * コアオブジェクトをラップするコンポーネントのインターフェース
 *
 * AttachContextはアタッチ時にコアを元の親から切り離すためのもの
 * @param <T> コアの型
 */

public interface JSComponent<T> {
    public T getCore();
    
    public T getCoreForAttach(AttachContext<T> context);
    
    public T getCoreForDetach();
    
    public String getType();
    
    public JSComponent<T> getParentNode();
    
    public static interface AttachContext<T> {

        void detachFromParent(T core);
        
    }
}
