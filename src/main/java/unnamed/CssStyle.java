/*
 * Parses CSS declaration text into a per-style table of property slots and answers lookups with
 * built-in defaults. setProperty or parseTokens walks a StringUtil token stream, maps each
 * property name and keyword through hash tables (propertyId, keywordCode), and hands each value to
 * expandShorthand. expandShorthand splits shorthand ids into one or more put calls. put stores a
 * value and a type byte in parallel arrays indexed by slot, and records the slot in a 64-bit flag
 * mask and a first/last range. inheritFrom, overrideWith and compareSpecificity combine styles,
 * and getValue and getType supply defaults for unset slots.
 */
package unnamed;

/**
 * Represents one CSS style declaration.
 */
public final class CssStyle {

    /**
     * Shared instance with no slots set. inheritFrom substitutes it for a null parent, so every
     * lookup on it falls through to the defaults in getValue and getType.
     */
    public final static CssStyle empty = new CssStyle();

    public static int defaultSize = 100;

    /**
     * A dimension token's unit is looked up here and its index becomes the type byte. "" gives 0
     * and "%" gives 1, the same types plain numbers and percentage tokens get; a unit not listed
     * gives -1.
     */
    private static final String[] units = {"", "%", "cm", "em", "ex", "in", "mm", "pc", "pt", "px"};

    /**
     * Zero-length default for specificity, shared so that a new style needs no array of its own.
     */
    private static int[] emptyArray = new int[0];

    private static final String[] sides = {"-top", "-right", "-bottom", "-left"};

    /**
     * Bit i is set once slot i has been stored by put; being a long, it can mark slots 0 to 63.
     */
    private long flags;

    /**
     * Lowest and highest stored slot. Starting at 64 and 0 makes the range empty, so scans over an
     * unset style run no iterations; put only ever widens it.
     */
    private int firstSet = 64;
    int lastSet;

    /**
     * Parallel per-slot arrays holding the value and its type byte; 22 slots at first, widened to
     * 64 by put when a higher slot is stored.
     */
    private int[] values = new int[22];
    private byte[] types = new byte[22];
    /**
     * Strings kept outside the slot arrays; the slot they belong to holds only the marker value 18
     * with type 18.
     */
    private String listStyleImage, backgroundImage;
    private StringBuffer fontFamilies;
    /**
     * More important rule, set for !important definitions.
     */
    int priority;
    /**
     * Order used when priority and specificity are equal.
     */
    int order;
    /**
     * array with priority.
     */
    private int[] specificity = emptyArray;

    /**
     * Parses the given declarations into this style.
     */
    public final void setProperty(String name, String value) {
        // Both strings go to one StringUtil, whose tokens parseTokens reads from its current
        // position.
        parseTokens(new StringUtil(name, value));
    }

    /**
     * Parse declarations until the end of the input or a closing brace.
     */
    final void parseTokens(StringUtil sc) {
        // id is set per declaration by the name lookup. 4660 means an unknown name, and put
        // ignores that id, so its values are parsed but dropped.
        int id = 0;
        // Each pass handles one declaration; stopping on '}' leaves that token in sc for the
        // caller.
        while (sc.token != -1 && sc.token != '}') {
            // Only a name token starts a declaration; any other token drops to the skip loops
            // below, which advance to the next ';' or the end.
            if (sc.token == -2) {
                // nome di attributo
                id = propertyId(StringUtil.hash(sc.value));
                // jump ahead, next must be :
                sc.nextToken(false);
                // continue does not advance, so the current token is examined again at the loop
                // top as a possible new name.
                if (sc.token != ':') {
                    // not a valid property or sintax error
                    continue;
                }
                sc.nextToken(false);
                // iterations counts this declaration's value tokens, separators included, and is
                // passed as the order argument, so shorthand expansion knows whether a value is
                // the first, second and so on.
                int iterations = 0;
                valueLoop:
                do {
                    switch (sc.token) {
                    case -2: {
                        long keyword;
                        // keywordCode packs the type in the upper 32 bits and the value in the
                        // lower 32. On -1 (not a known keyword), control falls into the next case.
                        if ((keyword = keywordCode(StringUtil.hash(sc.value.toLowerCase()))) != -1) {
                            expandShorthand(id, (int)keyword, (byte)(keyword >>> 32), iterations);
                            break;
                        }
                    }
                    // unknown keywords are handled like names
                    case -4:
                        // Names matter only for ids 7 and 4098, where each is appended
                        // comma-separated to fontFamilies: names a then b give "a,b". Slot 7 gets
                        // the marker 18/18, meaning the string holds the value.
                        if (id == 7 || id == 4098) {
                            if (fontFamilies == null) {
                                fontFamilies = new StringBuffer();
                            } else fontFamilies.append(',');
                            fontFamilies.append(sc.value);
                            put(7, 18, (byte)18);
                        }
                        break;

                    case -6:
                        // The token text gets its '#' back so setColor takes its hex path.
                        setColor(id, '#' + sc.value, iterations);
                        break;

                    case -16: {
                        String fn = sc.value.toLowerCase();
                        // rgb(...) is read as three numbers separated by single tokens: each
                        // component call reads a number and the next call skips the separator. The
                        // packed 0xRRGGBB gets alpha 0xff and type 17, the same type setColor
                        // uses.
                        if ("rgb".equals(fn)) {
                            int value = 0;
                            // R
                            value |= ((sc.nextToken(false) == -8)
                                      ? (sc.number * 255 / 100) : sc.number) / 1000;
                            sc.nextToken(false);
                            value <<= 8;
                            // G
                            value |= ((sc.nextToken(false) == -8)
                                      ? (sc.number * 255 / 100) : sc.number) / 1000;
                            sc.nextToken(false);
                            value <<= 8;
                            // B
                            value |= ((sc.nextToken(false) == -8)
                                      ? (sc.number * 255 / 100) : sc.number) / 1000;
                            value |= 0xff000000;
                            expandShorthand(id, value, (byte)17, iterations);
                            // Steps past the closing token of the function, so the loop's own
                            // nextToken reads what follows it.
                            sc.nextToken(false);
                            break;
                        }
                        new StringBuffer("unknown function:").append(fn);
                        // Any other function ends the value list for this declaration.
                        break valueLoop;
                    }

                    case -9: {
                        // Lowercasing makes the unit lookup case-insensitive; the unit's position
                        // in units becomes the type.
                        byte type = (byte)indexOf(units, sc.value.toLowerCase());
                        expandShorthand(id, sc.number, type, iterations);
                        break;
                    }

                    case -8:
                        // Percentage tokens get type 1 and plain numbers type 0, matching "%" and
                        // "" in units.
                        expandShorthand(id, sc.number, (byte)1, iterations);
                        break;

                    case -7:
                        expandShorthand(id, sc.number, (byte)0, iterations);
                        break;

                    case -10:
                        // URL tokens are resolved against the stream's base URL and kept in a
                        // field. Ids 4096 and 51 both store to backgroundImage and mark slot 51;
                        // id 13 stores to listStyleImage and marks slot 13.
                        if (id == 4096 || id == 51) {
                            backgroundImage = CssRuleTree.resolveUrl(sc.baseUrl, sc.value);
                            put(51, 18, (byte)18);
                        } else if (id == 13) {
                            listStyleImage = CssRuleTree.resolveUrl(sc.baseUrl, sc.value);
                            put(13, 18, (byte)18);
                        }
                        break;

                    // For id 4098, a '/' adds 100 to iterations, so later values reach
                    // expandShorthand with order 100 or more and land in slot 12 instead of 11. A
                    // length, '/', length gives orders 0 and 102. The case then falls through.
                    case '/':
                        if (id == 4098)
                            iterations += 100;
                    // A ',' is skipped but still counted in iterations.
                    case ',':
                        break;

                    // Any token not listed, such as ';', '!' or '}', ends the value list and is
                    // left in sc for the checks below.
                    default:
                        break valueLoop;
                    }
                    // Counted after every handled token, including separators, before the next one
                    // is read.
                    ++iterations;
                    sc.nextToken(false);
                } while (true);
            }
            // "!important" sets priority on the whole style object, not only on this declaration.
            if (sc.token == '!') {
                sc.nextToken(false);
                if (sc.token == -2 && "important".equals(sc.value)) {
                    priority = 1000000;
                    sc.nextToken(false);
                }
            }
            // Discards whatever remains of a malformed declaration up to its ';'; a '}' is left
            // for the outer loop to stop on.
            while (sc.token != -1 && sc.token != ';' && sc.token != '}') {
                sc.nextToken(false);
            }
            // Consumes runs of ';' so empty declarations are skipped.
            while (sc.token == ';') {
                sc.nextToken(false);
            }
        }
    }


    public final boolean isEmpty() {
        // Only the slot mask is tested.
        return flags == 0;
    }

    /**
     * Orders two styles for precedence: priority first, then specificity entry by entry, then
     * order; only the sign of the result counts. With both specificity arrays empty, as the
     * initializer leaves them, the loop is skipped, min becomes 1 and both sides fall back to
     * order: orders 3 and 5 give -2.
     */
    public final int compareSpecificity(CssStyle s) {
        if (priority > s.priority) return 1;
        if (priority < s.priority) return -1;
        int min = Math.min(specificity.length, s.specificity.length);
        for (int i = 0; i < min; i++) {
            if (specificity[i] > s.specificity[i]) return 1;
            if (specificity[i] < s.specificity[i]) return -1;
        }
        min += 1;
        int order1 = (min < specificity.length ? specificity[min] : order);
        int order2 = (min < s.specificity.length ? s.specificity[min] : s.order);
        return order1 - order2;
    }

    /**
     * Rispetto al parent, ha le proprieta inheritable se non sono state ancora definite.
     */
    public final void inheritFrom(CssStyle parent) {
        if (parent == null) parent = empty;
        // The scan covers the union of both styles' slot ranges.
        int last = Math.max(lastSet, parent.lastSet);
        for (int i = Math.min(firstSet, parent.firstSet); i <= last; i++) {
            boolean had = hasProperty(i);
            boolean has = parent.hasProperty(i);
            // value 2 of type 16 takes the parent's value
            if (had && values[i] == 2 && types[i] == 16) {
                // When the parent lacks the slot, its getValue and getType defaults are copied, so
                // the marker never remains in the child.
                if (has) put(i, parent.values[i], parent.types[i]);
                else put(i, parent.getValue(i), (byte)parent.getType(i));
            } else if (!had && has && i < 22 && i != 0 && i != 5) {

                // Only slots 1 to 21, other than 5, pass down implicitly; slot 0, slot 5 and slots
                // 22 and above come from the parent only through an explicit marker.
                put(i, parent.values[i], parent.types[i]);
            }
        }
    }

    /**
     * Every property the child has set replaces this one's, including inherit markers. The URL
     * and font-family strings are copied only when the child has them.
     */
    public final void overrideWith(CssStyle child) {
        if (child == null) return;
        int last = child.lastSet;
        // An empty child has firstSet 64 and lastSet 0, so the loop does not run.
        for (int i = child.firstSet; i <= last; i++) {
            if (child.hasProperty(i)) put(i, child.values[i], child.types[i]);
        }
        if (child.backgroundImage != null) backgroundImage = child.backgroundImage;
        if (child.listStyleImage != null) listStyleImage = child.listStyleImage;
        if (child.fontFamilies != null) fontFamilies = child.fontFamilies;
    }

    public final boolean hasProperty(int i) {
        // Java masks the shift distance to its low six bits, so only 0 to 63 are meaningful slot
        // numbers.
        return (flags & (1L << i)) != 0;
    }

    public final CssStyle put(int index, int value, byte type) {
        // 4660 is the id propertyId returns for an unknown name; nothing is stored, but this is
        // still returned for chaining.
        if (index != 4660) {
            // Growth happens once, straight to 64 slots, the same bound the long flag mask allows.
            if (index >= values.length) {
                int[] newValues = new int[64];
                byte[] newTypes = new byte[64];
                System.arraycopy(values, 0, newValues, 0, values.length);
                System.arraycopy(types, 0, newTypes, 0, types.length);
                values = newValues;
                types = newTypes;
            }
            values[index] = value;
            types[index] = type;
            flags |= 1L << index;
            if (index < firstSet) firstSet = index;
            if (index > lastSet) lastSet = index;
        }
        return this;
    }

    /**
     * Routes a value to slots by the form of its id. Ids with bit 0x20000 pick a four-slot group
     * by the value's type and re-enter. Ids with bit 0x10000 fill four consecutive slots using the
     * one-to-four value pattern given by order. Ids 4096 to 4099 distribute a value among fixed
     * slots; any other id is stored as is.
     */
    private CssStyle expandShorthand(int index, int value, byte type, int order) {
        // Trace for id 196608 (0x30000): subtracting 0x20000 leaves 65536. A type-17 value goes to
        // 65562 (slots 26 to 29), a plain length to 65566 (slots 30 to 33) and most keywords to
        // 65570 (slots 34 to 37). For 131073 the same offsets give single slots 27, 31 or 35.
        if ((index & 0x20000) != 0) {
            index = index - 0x20000;
            typeSwitch:
            switch (type) {
            case 16:
                switch (value) {
                case 2:
                    // Value 2 as first value is written to all three four-slot groups; the break
                    // that follows then also routes it to the +34 group.
                    if (order == 0) {
                        expandShorthand(65566, value, type, 0);
                        expandShorthand(65570, value, type, 0);
                        expandShorthand(65562, value, type, 0);
                    }
                    break;
                // Keywords 10, 25 and 26 go to the same group as lengths.
                case 10:
                case 25:
                case 26:
                    index += 30;
                    break typeSwitch;
                default:
                    break;
                }
                index += 34;
                break;
            case 17:
                index += 26;
                break;
            default:
                index += 30;
            }
            // Re-entered with order 0, so a four-slot group gets every side set.
            expandShorthand(index, value, type, 0);
        } else if ((index & 0x10000) != 0) {
            index -= 0x10000;
            // order is the value's position in the list. The first value fills all four slots, the
            // second overwrites index+1 and index+3, the third index+2 and the fourth index+3, so
            // "a b c d" ends as a, b, c, d; a fifth value is ignored.
            switch (order) {
            case 0:
                put(index, value, type);
                put(index + 1, value, type);
                put(index + 2, value, type);
                put(index + 3, value, type);
                break;
            case 1:
                put(index + 1, value, type);
                put(index + 3, value, type);
                break;
            case 2:
                put(index + 2, value, type);
                break;
            case 3:
                put(index + 3, value, type);
                break;
            default:
                break;
            }
        } else
            switch (index) {
            case 4096:
                // Keyword 2 given as the first value is written to the five slots 0, 48, 49, 50
                // and 51.
                if (type == 16 && value == 2 && order == 0) {
                    put(0, 2, (byte)16);
                    put(50, 2, (byte)16);
                    put(48, 2, (byte)16);
                    put(49, 2, (byte)16);
                    put(51, 2, (byte)16);
                } else if (type == 17) {
                    put(0, value, (byte)17);
                } else if (type == 16 && (value == 23 || value == 20 || value == 21 || value == 22)) {
                    put(50, value, (byte)16);
                } else if (type == 16 && (value == 3 || value == 4)) {
                    // ignored
                } else if (!hasProperty(48) && !hasProperty(49)) {
                    expandShorthand(4097, value, type, 0);
                } else {
                    expandShorthand(4097, value, type, 1);
                }
                break;
            case 4097:
                // Keywords 56 and 58 fix slot 49, and 57 and 59 fix slot 48. Other keywords fill
                // whichever of 48 and 49 is still free and are dropped if both are set.
                if (type == 16) {
                    switch (value) {
                    case 56:
                    case 58:
                        put(49, value, (byte)16);
                        break;
                    case 57:
                    case 59:
                        put(48, value, (byte)16);
                        break;
                    default:
                        if (!(hasProperty(48))) {
                            put(48, value, type);
                        } else if (!(hasProperty(49))) {
                            put(49, value, type);
                        }
                        break;
                    }
                } else if (order == 0) {
                    put(48, value, type);
                } else {
                    put(49, value, type);
                }
                // A partner slot left empty gets a default matching the kind of value given:
                // keyword 8 after a keyword, otherwise 50000 with type 1, the type percentage
                // tokens carry. A single length sets 48 to it and 49 to 50000/type 1.
                if (!(hasProperty(48))) {
                    if (type == 16) {
                        put(48, 8, (byte)16);
                    } else {
                        put(48, 50000, (byte)1);
                    }
                }

                if (!(hasProperty(49))) {
                    if (type == 16) {
                        put(49, 8, (byte)16);
                    } else {
                        put(49, 50000, (byte)1);
                    }
                }
                break;
            case 4098:
                // The first value of this shorthand resets slots 7 to 12 to default keywords, so
                // slots the declaration does not name keep no earlier values.
                if (order == 0) {
                    put(7, 0, (byte)16);
                    put(8, 9, (byte)16);
                    put(9, 9, (byte)16);
                    put(10, 9, (byte)16);
                    put(11, 10, (byte)16);
                    put(12, 9, (byte)16);
                }
                // Keyword ranges pick the target slot: 10 and 60 to 67 go to 11, 68 and 69 to 8,
                // 70 to 9, and 71 to 73 to 10; other keywords are dropped.
                if (type == 16) {
                    switch (value) {
                    case 2:
                        if (order == 0) {
                            put(7, 2, (byte)16);
                            put(8, 2, (byte)16);
                            put(9, 2, (byte)16);
                            put(10, 2, (byte)16);
                            put(11, 2, (byte)16);
                            put(12, 2, (byte)16);
                        }
                        break;
                    case 10:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 64:
                    case 65:
                    case 66:
                    case 67:
                        put(11, value, (byte)16);
                        break;
                    case 68:
                    case 69:
                        put(8, value, (byte)16);
                        break;
                    case 70:
                        put(9, value, (byte)16);
                        break;
                    case 71:
                    case 72:
                    case 73:
                        put(10, value, (byte)16);
                        break;
                    default:
                        break;
                    }
                } else if (type == 0) {
                    // Unitless numbers, stored x 1000, are kept only when they are multiples of
                    // 100 from 100 to 900. Anything else is dropped.
                    if (value % 100000 == 0 && value >= 100000 && value <= 900000) {
                        put(10, value, type);
                    }
                } else if (order < 100) {
                    put(11, value, type);
                } else {
                    put(12, value, type);
                }
                break;
            case 4099:
                // Keyword 2 given first sets both 14 and 15; keywords 80 and 81 go to 14, and
                // everything else to 15.
                if (order == 0 && type == 16 && value == 2) {
                    put(14, 2, (byte)16);
                    put(15, 2, (byte)16);
                } else if (type == 16 && (value == 80 || value == 81)) {
                    put(14, value, (byte)16);
                } else {
                    put(15, value, type);
                }
                break;
            default:
                put(index, value, type);
            }
        return this;
    }

    public final void setColor(int index, String text, int order) {
        // Hex text is parsed as one integer. In the four-character form each digit is doubled:
        // "#abc" gives 0xabc, which the four masked shifts turn into 0xaabbcc. 0xff is then set in
        // the top byte, and other lengths are taken as parsed.
        if (text.length() > 0 && text.charAt(0) == '#') {
            try {
                // Non-hex digits, nothing after '#', or a value above Integer.MAX_VALUE throw
                // NumberFormatException, which is caught, so the color is skipped.
                int value = Integer.parseInt(text.substring(1), 16);
                if (text.length() == 4) value = (value & 0xF) | ((value & 0xFF) << 4) | ((value & 0xFF0) << 8) |
                                                ((value & 0xF00) << 12);
                expandShorthand(index, 0xff000000 | value, (byte)17, order);
            } catch (NumberFormatException ignored) {
            }
        } else {
            // Named colors go through keywordCode and are accepted only when the upper 32 bits
            // carry type 17.
            long keyword = keywordCode(StringUtil.hash(text.toLowerCase()));
            if (keyword != -1 && (keyword >>> 32) == 17) expandShorthand(index, (int)keyword, (byte)17, order);
        }
    }

    /**
     * Get the value as an int (for an ident) or an hex integer.
     */
    public final int getValue(int index) {
        // The loop serves slots 26 to 29: when unset they redirect to slot 4 and look it up again,
        // either its stored value or its default.
        while (true) {
            if (hasProperty(index)) {
                // Slot 43 stored with type 1 reads as 1, whatever value is stored.
                if (index == 43 && types[index] == 1) return 1;
                return values[index];
            } else
                switch (index) {
                case 0:
                    return 0;
                case 1:
                    return 24;
                case 3:
                    return 56;
                case 4:
                    return 0;
                case 5:
                    return 37;
                case 6:
                    return 52;
                case 8:
                case 9:
                case 10:
                case 12:
                    return 9;
                case 11:
                case 30:
                case 31:
                case 32:
                case 33:
                    return 10;
                case 14:
                    return 81;
                case 15:
                    return 82;
                case 16:
                    return 59;
                case 20:
                case 54:
                    return 6;
                case 21:
                    return 9;
                case 26:
                case 27:
                case 28:
                case 29:
                    index = 4;
                    continue;
                case 42:
                case 43:
                case 56:
                case 57:
                case 58:
                case 59:
                case 61:
                case 62:
                case 63:
                    return 1;
                case 50:
                    return 20;
                case 55:
                    return 100;
                case 60:
                    return 111;
                default:
                    return 0;
                }
        }
    }

    public final int getType(int index) {
        // Defaults pair with getValue: unset slots 0, 4 and 26 to 29 report type 17, a few others
        // report 0, 48 and 49 report 1, and all remaining slots report 16.
        if (hasProperty(index)) return types[index];
        switch (index) {
        case 0:
        case 4:
        case 26:
        case 27:
        case 28:
        case 29:
            return 17;
        case 18:
        case 38:
        case 39:
        case 40:
        case 41:
        case 44:
        case 46:
            return 0;
        case 48:
        case 49:
            return 1;
        default:
            return 16;
        }
    }


    public final String getBackgroundImage() {
        // Resolved URL stored by parseTokens or taken over by overrideWith; null until one is
        // seen.
        return backgroundImage;
    }

    /**
     * Linear search that matches null by identity and other values by equals; -1 when absent.
     */
    private static int indexOf(Object[] array, Object o) {
        for (int i = 0; i < array.length; i++) {
            if (o == null) {
                if (array[i] == null) return i;
            } else if (o.equals(array[i])) return i;
        }
        return -1;
    }

    /**
     * Maps the hash of a property name to its property id, 4660 if unknown.
     */
    private static int propertyId(int hash) {
        // Plain ids are stored directly as slots, while 4096 to 4099 are handled case by case in
        // expandShorthand. Ids with 0x10000 set fill four slots, and those with 0x20000 set are
        // routed by value type.
        switch (hash) {
        case -2006495646:
            return 21;
        case -2005042753:
            return 61;
        case -1923578189:
            return 8;
        case -1783113840:
            return 13;
        case -1662432227:
            return 45;
        case -1586082113:
            return 11;
        case -1559879186:
            return 60;
        case -1502084711:
            return 38;
        case -1438560350:
            return 2;
        case -1383304148:
            return 196608;
        case -1383228885:
            return 58;
        case -1332194002:
            return 4096;
        case -1262567732:
            return 19;
        case -1221029593:
            return 43;
        case -1215680224:
            return 12;
        case -1122851618:
            return 3;
        case -1081309778:
            return 65558;
        case -889953653:
            return 44;
        case -887955139:
            return 23;
        case -806339567:
            return 65574;
        case -723749950:
            return 4099;
        case -585734562:
            return 29;
        case -570796884:
            return 37;
        case -567450431:
            return 33;
        case -428786256:
            return 47;
        case -396426912:
            return 39;
        case -30399442:
            return 1;
        case -28514807:
            return 63;
        case -20727064:
            return 4097;
        case 115029:
            return 56;
        case 3056464:
            return 62;
        case 3148879:
            return 4098;
        case 3317767:
            return 59;
        case 79122129:
            return 6;
        case 94746189:
            return 52;
        case 94842723:
            return 4;
        case 97526364:
            return 53;
        case 108511772:
            return 57;
        case 108532386:
            return 7;
        case 113126854:
            return 42;
        case 143541095:
            return 40;
        case 143851658:
            return 26;
        case 158789336:
            return 34;
        case 162135789:
            return 30;
        case 292087426:
            return 65562;
        case 305756475:
            return 131073;
        case 307025104:
            return 65570;
        case 310371557:
            return 65566;
        case 389300487:
            return 9;
        case 419144785:
            return 27;
        case 431477072:
            return 17;
        case 434082463:
            return 35;
        case 436389612:
            return 131074;
        case 437428916:
            return 31;
        case 529642498:
            return 54;
        case 598800822:
            return 10;
        case 605322756:
            return 0;
        case 610793468:
            return 51;
        case 679766083:
            return 41;
        case 702417160:
            return 131075;
        case 746232421:
            return 16;
        case 747804969:
            return 55;
        case 941004998:
            return 25;
        case 956705090:
            return 28;
        case 971642768:
            return 36;
        case 974989221:
            return 32;
        case 1018610388:
            return 14;
        case 1556129491:
            return 48;
        case 1556129492:
            return 49;
        case 1605387877:
            return 15;
        case 1671764162:
            return 5;
        case 1767997871:
            return 65570;
        case 1823781940:
            return 131072;
        case 1889098060:
            return 18;
        case 1941332754:
            return 20;
        case 1970025654:
            return 22;
        case 2005447450:
            return 50;
        case 2043213058:
            return 46;
        case 2086035242:
            return 24;
        }
        return 4660;
    }

    /**
     * Maps the hash of a keyword to its type (upper 32 bits) and value (lower 32 bits), -1 if unknown.
     */
    private static long keywordCode(int hash) {
        // parseTokens splits the result: the low 32 bits cast to int become the value, and the
        // upper 32 bits cast to byte become the type.
        switch (hash) {
        case -2097775628:
            return 68719476803L;
        case -2066486382:
            return 68719476830L;
        case -2060777164:
            return 68719476825L;
        case -2056651464:
            return 68719476826L;
        case -2050700239:
            return 68719476823L;
        case -2042894484:
            return 68719476782L;
        case -2015795701:
            return 68719476822L;
        case -1989684389:
            return 68719476783L;
        case -1845523225:
            return 68719476784L;
        case -1765638420:
            return 68719476844L;
        case -1726194350:
            return 73014444032L;
        case -1720785339:
            return 68719476847L;
        case -1657669071:
            return 68719476805L;
        case -1551130623:
            return 68719476786L;
        case -1488413581:
            return 68719476831L;
        case -1478578663:
            return 68719476827L;
        case -1472627438:
            return 68719476824L;
        case -1432650703:
            return 68719476828L;
        case -1408726129:
            return 68719476780L;
        case -1383482894:
            return 68719476808L;
        case -1383228885:
            return 68719476794L;
        case -1364013995:
            return 68719476744L;
        case -1360216880:
            return 68719476819L;
        case -1341109026:
            return 68719476856L;
        case -1340773068:
            return 68719476855L;
        case -1338941519:
            return 68719476764L;
        case -1325970902:
            return 68719476763L;
        case -1325958191:
            return 68719476766L;
        case -1270571294:
            return 68719476775L;
        case -1249482096:
            return 68719476839L;
        case -1237466118:
            return 68719476767L;
        case -1217487446:
            return 68719476743L;
        case -1183997287:
            return 68719476773L;
        case -1183789060:
            return 68719476816L;
        case -1178781136:
            return 68719476804L;
        case -1171789332:
            return 68719476842L;
        case -1109939049:
            return 68719476802L;
        case -1106037339:
            return 68719476817L;
        case -1081301904:
            return 77301022720L;
        case -1078030475:
            return 68719476746L;
        case -1074341483:
            return 68719476851L;
        case -1039745817:
            return 68719476745L;
        case -1039592053:
            return 68719476854L;
        case -1026963764:
            return 68719476840L;
        case -1008851410:
            return 77309388032L;
        case -1005510060:
            return 68719476770L;
        case -1004790603:
            return 68719476850L;
        case -976943172:
            return 77301022848L;
        case -934531685:
            return 68719476756L;
        case -919868505:
            return 68719476776L;
        case -907680051:
            return 68719476739L;
        case -902311155:
            return 77305266368L;
        case -894674659:
            return 68719476820L;
        case -892481938:
            return 68719476836L;
        case -798843346:
            return 68719476801L;
        case -792037382:
            return 68719476796L;
        case -734239628:
            return 77309411072L;
        case -724648153:
            return 68719476759L;
        case -718838695:
            return 68719476777L;
        case -702555238:
            return 68719476779L;
        case -632085587:
            return 68719476741L;
        case -554435892:
            return 68719476837L;
        case -519653673:
            return 77309346047L;
        case -514507343:
            return 68719476846L;
        case -436782906:
            return 68719476757L;
        case -436782905:
            return 68719476758L;
        case -289731865:
            return 68719476787L;
        case -273629643:
            return 68719476785L;
        case 111267:
            return 68719476853L;
        case 112785:
            return 77309345792L;
        case 114240:
            return 68719476848L;
        case 115029:
            return 68719476792L;
        case 3002044:
            return 77292699647L;
        case 3005871:
            return 68719476737L;
        case 3027034:
            return 77292634367L;
        case 3029637:
            return 68719476807L;
        case 3029889:
            return 68719476772L;
        case 3083669:
            return 68719476818L;
        case 3181155:
            return 77301055616L;
        case 3202370:
            return 68719476789L;
        case 3317767:
            return 68719476795L;
        case 3321813:
            return 77292699392L;
        case 3374006:
            return 77292634240L;
        case 3387192:
            return 68719476736L;
        case 3529469:
            return 68719476788L;
        case 3555932:
            return 77292667008L;
        case 3559065:
            return 68719476761L;
        case 93818879:
            return 77292634112L;
        case 93826908:
            return 68719476843L;
        case 93832333:
            return 68719476774L;
        case 97445748:
            return 68719476740L;
        case 98619139:
            return 77292666880L;
        case 100360477:
            return 68719476769L;
        case 102742843:
            return 68719476799L;
        case 105832923:
            return 77301055488L;
        case 108364693:
            return 68719476768L;
        case 108511772:
            return 68719476793L;
        case 109548807:
            return 68719476798L;
        case 109618859:
            return 68719476765L;
        case 109801339:
            return 68719476849L;
        case 110115790:
            return 68719476778L;
        case 110330781:
            return 68719476762L;
        case 111112451:
            return 68719476771L;
        case 113101865:
            return 77309411327L;
        case 170546243:
            return 68719476809L;
        case 223523538:
            return 68719476845L;
        case 466743410:
            return 68719476742L;
        case 517313958:
            return 68719476800L;
        case 524119922:
            return 68719476797L;
        case 529818312:
            return 68719476841L;
        case 610604766:
            return 68719476781L;
        case 1183323111:
            return 68719476806L;
        case 1302823715:
            return 68719476760L;
        case 1542263633:
            return 68719476821L;
        case 1690108619:
            return 68719476852L;
        case 1728122231:
            return 68719476838L;
        case 1850686288:
            return 68719476829L;
        case 1946980603:
            return 68719476738L;
        }
        return -1;
    }

}
