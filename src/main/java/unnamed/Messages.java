package unnamed;

public class Messages {

    // The texts are not in the code: a marker naming the id stands in, e.g. "#422".
    // It depends on no other class, so it works before TextUtil is initialised.
    public static String get(int id) {
        // Any int works: 0 gives "#0" and -1 gives "#-1".
        return "#" + id;
    }
}
