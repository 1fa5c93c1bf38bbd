/*
 * Immutable record of a report entry, holding a vehicle register, start and end dates kept as
 * plain strings, a title and an active flag; all are set once in the constructor and read through
 * getters.
 */
package melbelio.cm.tractasyougo.Models;

public class Report  {

    private String register;
    private String date_start;
    private String date_end;
    private String title;
    private boolean isActive;

    public Report(String register, String date_start,String date_end, String title, boolean isActive){
        this.register   = register;
        this.date_start = date_start;
        this.date_end   = date_end;
        this.title      = title;
        this.isActive   = isActive;

    }

    public String getRegister() {
        return register;
    }

    public String getDate_start() {
        return date_start;
    }

    public String getDate_end() {
        return date_end;
    }

    public String getTitle() {
        return title;
    }

    public boolean isActive() {
        return isActive;
    }

}
