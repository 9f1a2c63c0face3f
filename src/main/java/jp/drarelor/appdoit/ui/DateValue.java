package jp.drarelor.appdoit.ui;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Cell value for the modified column. The table sorts by the text, so the format keeps time order.
 */
public class DateValue {

    private long time ;

    public DateValue(long time) {
        this.time = time ;
    }

    @Override
    public String toString() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(time)) ;
    }

}
