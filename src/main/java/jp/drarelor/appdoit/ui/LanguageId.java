package jp.drarelor.appdoit.ui;

import java.io.IOException;

import jp.drarelor.appdoit.model.ScriptManager;

/**
 * Combo box item for a script language. It shows the language's UI name, or the id when the
 * manager has none, and equals another item with the same id.
 */
public class LanguageId {

    private String id ;

    private String uiName ;

    public LanguageId(ScriptManager manager, String id) throws IOException {
        if(manager == null || id == null) {
            throw new IllegalArgumentException() ;
        }
        this.id = id ;
        this.uiName = manager.getLanguageUIName(id) ;
    }

    public String getId() {
        return id ;
    }

    @Override
    public int hashCode() {
        return id.hashCode() ;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true ;
        }
        if(obj == null || getClass() != obj.getClass()) {
            return false ;
        }
        return id.equals(((LanguageId) obj).id) ;
    }

    @Override
    public String toString() {
        // The returned label is the display text of the selection box.
        return (uiName != null) ? uiName : id ;
    }

}
