/*
 * Abstract serializable base that carries a data-valid flag and supplies date formatters whose
 * patterns come from app string resources read through Dipit.
 */
package de.allara.dipit.model;

import de.allara.dipit.R;
import de.allara.dipit.application.Dipit;

import java.io.Serializable;
import java.text.SimpleDateFormat;

public abstract class DataValidInfo implements Serializable {
    private boolean mIsDataValid;

    public DataValidInfo(boolean dataValid) {
        setDataValid(dataValid);
    }

    public boolean isDataValid() {
        return mIsDataValid;
    }

    public void setDataValid(boolean dataValid) {
        this.mIsDataValid = dataValid;
    }

    /**
     * Builds a new SimpleDateFormat on every call, so each caller gets its own instance; this
     * matters because SimpleDateFormat is not thread-safe.
     */
    public SimpleDateFormat getSimpleDateComplete() {
        return new SimpleDateFormat(Dipit.getResourceString(R.string.simple_date_complete));
    }

    public SimpleDateFormat getSimpleDate() {
        return new SimpleDateFormat(Dipit.getResourceString(R.string.simple_date));
    }

    public SimpleDateFormat getSimpleTime() {
        return new SimpleDateFormat(Dipit.getResourceString(R.string.simple_time));
    }

}
