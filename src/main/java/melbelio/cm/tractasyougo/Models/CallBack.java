/*
 * A single-method hook that hands one untyped value to its implementer.
 */
package melbelio.cm.tractasyougo.Models;

public interface CallBack {
    void run(Object value);
}
