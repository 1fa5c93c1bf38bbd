/*
 * An immutable pair of register and date strings, each shown as one row by AdapterExpire.
 */
package melbelio.cm.tractasyougo.Models;

public class Expire {
    private String date;
    private String register;

    public Expire(String register, String date) {
        this.register = register;
        this.date = date;
    }

    public String getRegister() {
        return register;
    }

    public String getDate() {
        return date;
    }
}
