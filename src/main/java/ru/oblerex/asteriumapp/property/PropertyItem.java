/*
 * Plain holder for one property row: name, value, lamp state and kind. Callers set the public
 * fields directly.
 */
package ru.oblerex.asteriumapp.property;

public class PropertyItem {
    public String name;
    public String value;
    public int lamp;
    public int kind;

    public PropertyItem(int kind, String name) {
        this.name = name;
        this.kind = kind;
    }

    public PropertyItem() {
        // An empty default name makes PropertyAdapter hide the lamp and name and center the row.
        name="";
        kind=0;
    }

    @Override
    public String toString() {
        return getClass().getName() + ": name=" + name +
            ", lamp: "+ lamp + ", value: " + value;
    }
}
