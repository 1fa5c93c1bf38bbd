package melbelio.cm.tractasyougo.Entity;

// One message of a vehicle's tracker, as a Trip holds them
public class TraceurMsg {
}
