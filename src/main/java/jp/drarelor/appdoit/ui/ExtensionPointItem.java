/*
 * Wraps a possibly null Script.ExtensionPoint so it can serve as a list entry. toString gives its
 * Japanese label, and equality and hashCode depend only on the wrapped point. Null stands for
 * scripts that run only manually, and two items with the same point, null included, are equal.
 */
package jp.drarelor.appdoit.ui;

import jp.drarelor.appdoit.model.Script;

public class ExtensionPointItem {

    private Script.ExtensionPoint point ;

    public ExtensionPointItem(Script.ExtensionPoint point) {
        this.point = point ;
    }

    public Script.ExtensionPoint getPoint() {
        return point ;
    }

    @Override
    public int hashCode() {
        final int prime = 31 ;
        int result = 1 ;
        result = prime * result + ((point == null) ? 0 : point.hashCode()) ;
        return result ;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true ;
        }
        if(obj == null) {
            return false ;
        }
        if(getClass() != obj.getClass()) {
            return false ;
        }
        ExtensionPointItem other = (ExtensionPointItem) obj ;
        // Enum constants are singletons, so reference comparison is sufficient, and two nulls
        // compare equal.
        if(point != other.point) {
            return false ;
        }
        return true ;
    }

    @Override
    public String toString() {
        if(point == null) {
            return "手動実行のみ" ;
        }
        if(point == Script.ExtensionPoint.STARTUP) {
            return "アプリケーション起動時に実行" ;
        }
        if(point == Script.ExtensionPoint.APP_MENU) {
            return "アプリケーションメニューに組み込み" ;
        }
        if(point == Script.ExtensionPoint.POPUP_MENU) {
            return "ポップアップメニューに組み込み" ;
        }
        // Throws for any constant without a label. The three current constants each return before
        // this line.
        throw new IllegalStateException() ;
    }

}
