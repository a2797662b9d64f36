/*
 * Holds one labelled reading with three value slots (a double, a long and a string) and uses the
 * decimals field to choose which one is displayed. Setters fill it field by field,
 * getFormattedValue renders the chosen slot, and toString dumps every field as an XML-like
 * element.
 */
package app.detail;

import java.text.NumberFormat;
import java.util.Locale;

public class Detail {
    String label="";
    String unit="";
    /**
     * Both numeric branches of getFormattedValue pass a double, so this pattern must take exactly
     * one floating-point argument.
     */
    String format="%f";
    double value=0.0;
    long longValue = 0;
    String strValue = "";
    int decimals=0;
    int id = 0;

    public double getValue() {
        return value;
    }

    public int getId() {
        return id;
    }

    public long getLongValue() {
        return longValue;
    }

    public String getLabel() {
        return label;
    }

    /**
     * decimals works as a divisor, not a digit count. For example, longValue 1234 with decimals
     * 100 and format "%.2f" gives "12.34". With decimals 0, value is formatted, so 1.5 with "%f"
     * gives "1.500000". A negative decimals returns strValue unchanged.
     */
    public String getFormattedValue() {
        if(decimals>0)
            return String.format(format, (double)(longValue)/(double)(decimals));
        else if(decimals==0)
            return String.format(format, value);
        else
            return strValue;
    }

    public String getUnit() {
        return unit;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLongValue(long longValue) {
        this.longValue = longValue;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setStrValue(String strValue) {
        this.strValue = strValue;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public String toString()
    {
        // Locale.US with grouping off makes dvalue read like 1234.5, not 1,234.5. This formatter
        // rounds to three fraction digits by default, so 1.23456 prints as 1.235.
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setGroupingUsed(false);

        StringBuffer sb = new StringBuffer();
        sb.delete(0,sb.length());
        sb.append("<Detail\n")
            .append("\tid='" + (String.format("%d",id)+"'\n"))
            .append("\tlabel='" + label+"'\n")
            .append("\tunit='" + unit+"'\n")
            .append("\tformat='" + format +"'\n")
            .append("\tdecimals='" + String.format("%d",decimals)+"'\n")
            .append("\tivalue='" + String.format("%d",longValue)+"'\n")
            .append("\tdvalue='" + nf.format(value)+"'\n")
            .append("\tstrvalue='" + strValue +"'\n")
            .append(" />\n");

        return sb.toString();
    }

}
