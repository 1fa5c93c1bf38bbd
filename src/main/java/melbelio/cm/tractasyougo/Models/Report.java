package melbelio.cm.tractasyougo.Models;

public class Report  {

    private String register;
    private String date_start;
    private String date_end;
    private String amount;
    private boolean isLock;

    public Report(String register, String date_start,String date_end, String amount, boolean isLock){
        this.register   = register;
        this.date_start = date_start;
        this.date_end   = date_end;
        this.amount     = amount;
        this.isLock     = isLock;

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

    public String getAmount() {
        return amount;
    }

    public boolean isLock() {
        return isLock;
    }

}
