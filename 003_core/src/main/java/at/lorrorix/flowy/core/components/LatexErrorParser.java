/*
 * Reduces a LaTeX compile log to one readable failure reason by trying groups of patterns in a
 * fixed order of priority and returning the first hit. Each pass scans the whole log, so a
 * file:line error near the end beats a bang error at the start. Located errors go through
 * findFollowingLineInfo, which may call backtrackFileHint, and format builds the message text.
 */
package at.lorrorix.flowy.core.components;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class LatexErrorParser {

    // datei:12: Fehlertext
    private static final Pattern FILE_LINE_ERROR =
            Pattern.compile("^([^:\\n]+):(\\d+):\\s*(.*)$");

    // ! Fehlertext
    private static final Pattern HARD_ERROR_BANG =
            Pattern.compile("^!\\s+(.*)$");

    // l.123 context...
    private static final Pattern LINE_POINTER =
            Pattern.compile("^l\\.(\\d+)\\s*(.*)$");

    // Package xyz Error: message
    private static final Pattern PACKAGE_ERROR =
            Pattern.compile("^Package\\s+([^\\s]+)\\s+Error:\\s*(.*)$");

    // LaTeX Error: message
    private static final Pattern LATEX_ERROR =
            Pattern.compile("^LaTeX\\s+Error:\\s*(.*)$");

    // TeX-Meldungen ohne Zeile:
    private static final List<Pattern> SOFT_HINTS = List.of(
            Pattern.compile("No pages of output\\.", Pattern.CASE_INSENSITIVE),
            Pattern.compile("Emergency stop\\.", Pattern.CASE_INSENSITIVE),
            Pattern.compile("Fatal error occurred", Pattern.CASE_INSENSITIVE)
    );

    private LatexErrorParser() {}

    public static String extractReason(final String fullLog) {
        if ((fullLog == null) || fullLog.isBlank()) {
            return "Unknown error (empty LaTeX log).";
        }

        // \R splits on any line-break style. Lines are not trimmed before the anchored patterns
        // below, so an indented error line is not matched in passes one to three.
        final var lines = fullLog.split("\\R");

        // 1) Primär: “file.tex:LINE: Fehlertext”
        for (final String line : lines) {
            final var m = FILE_LINE_ERROR.matcher(line);
            if (m.find()) {
                final var file = m.group(1).trim();
                final var lineNo = m.group(2);
                final var msg = m.group(3).trim();
                // E.g. "main.tex:12: Undefined control sequence." gives "Compilation error:
                // Undefined control sequence. (main.tex:12)"; the file part can't contain a colon.
                return format("Compilation error", msg, file, lineNo, null);
            }
        }

        // 2) Package/LaTeX Error mit folgender l.<nr> Zeile
        for (int i = 0; i < lines.length; i++) {
            // On each line, package errors are tested before LaTeX errors, and the first matching
            // line wins.
            final var p = PACKAGE_ERROR.matcher(lines[i]);
            if (p.find()) {
                final var pkg = p.group(1);
                final var msg = p.group(2).trim();
                final var loc = findFollowingLineInfo(lines, i + 1);
                return format("Package " + pkg + " error", msg, loc[0], loc[1], loc[2]);
            }
            final var l = LATEX_ERROR.matcher(lines[i]);
            if (l.find()) {
                final var msg = l.group(1).trim();
                final var loc = findFollowingLineInfo(lines, i + 1);
                return format("LaTeX error", msg, loc[0], loc[1], loc[2]);
            }
        }

        // 3) Harte TeX-Fehler “! ...” (+ ggf. l.<nr>)
        for (int i = 0; i < lines.length; i++) {
            final var b = HARD_ERROR_BANG.matcher(lines[i]);
            if (b.find()) {
                final var msg = b.group(1).trim();
                final var loc = findFollowingLineInfo(lines, i + 1);
                return format("TeX error", msg, loc[0], loc[1], loc[2]);
            }
        }

        // 4) Weiche Hinweise wie "No pages of output."
        for (final String line : lines) {
            // Lines form the outer loop, so the earliest line with any hint wins, and the whole
            // trimmed line is returned rather than only the matched phrase.
            for (final var hint : SOFT_HINTS) {
                final var m = hint.matcher(line);
                if (m.find()) {
                    return capitalize(line.trim());
                }
            }
        }

        // 5) Fallback: erste sinnvolle nicht-leere Zeile
        final var firstInteresting = Arrays.stream(lines)
                .map(String::trim)
                .filter(s -> !s.isEmpty() && !s.startsWith("Output written") && !s.startsWith("Transcript written"))
                .findFirst()
                .orElse("LaTeX compilation failed (see full log).");

        // Without any match, this is the first non-blank trimmed line that isn't an output or
        // transcript notice, or the fixed message if no such line remains.
        return firstInteresting;
    }

    /**
     * Returns a three-element array of file, line number and context, any of which may be null,
     * looking at most ten lines from startIdx onward.
     */
    private static String[] findFollowingLineInfo(final String[] lines, final int startIdx) {
        var file = (String) null;
        var lineNo = (String) null;
        var context = (String) null;

        // Suche maximal wenige Zeilen nach “l.<nr>”
        outer:
        for (int i = startIdx; i < Math.min(lines.length, startIdx + 10); i++) {
            final var f = FILE_LINE_ERROR.matcher(lines[i]);
            // A file:line line supplies all three parts, and its message becomes the context.
            if (f.find()) {
                file = f.group(1).trim();
                lineNo = f.group(2).trim();
                if ((context == null) || context.isBlank()) {
                    context = f.group(3).trim();
                }
                return new String[]{ file, lineNo, context };
            }

            final var l = LINE_POINTER.matcher(lines[i]);
            if (l.find()) {
                lineNo = l.group(1).trim();
                if ((context == null) || context.isBlank()) {
                    context = l.group(2).trim();
                }
                // Datei evtl. aus nahe Kontextzeilen ableiten
                file = backtrackFileHint(lines, i);
                break outer;
            }
        }
        return new String[]{ file, lineNo, context };
    }

    // Versucht “(...)” Dateinamen in den letzten Zeilen zu finden (nur best effort)
    private static String backtrackFileHint(final String[] lines, final int from) {
        // Scans up to ten preceding lines, oldest first, and takes the first line containing
        // ".tex". It keeps the text after that line's last '(' or space, with parentheses and
        // directories removed, e.g. "(./chapters/intro.tex" becomes "intro.tex".
        for (int i = Math.max(0, from - 10); i < from; i++) {
            final var s = lines[i].trim();
            final var start = Math.max(s.lastIndexOf("("), s.lastIndexOf(" "));
            if ((start != -1) && s.contains(".tex")) {
                final var hint = s.substring(start + 1).replaceAll("[()]", "").trim();
                final var slash = Math.max(hint.lastIndexOf('/'), hint.lastIndexOf('\\'));
                return (slash >= 0) ? hint.substring(slash + 1) : hint;
            }
        }
        return null;
    }

    private static String format(final String kind, final String msg, final String file, final String line, final String context) {
        final var sb = new StringBuilder();
        sb.append(kind).append(": ").append(capitalize(msg));
        // A file is shown only together with a line. A line alone prints as "(line N)", and a file
        // without a line is left out.
        if ((file != null) && (line != null)) {
            sb.append(" (").append(file).append(":").append(line).append(")");
        } else if (line != null) {
            sb.append(" (line ").append(line).append(")");
        }
        if ((context != null) && !context.isBlank()) {
            // Non-blank context goes on its own line after an arrow marker.
            sb.append("\n↳ ").append(context.trim());
        }
        return sb.toString();
    }

    private static String capitalize(final String s) {
        if ((s == null) || s.isEmpty()) {
            // Null and empty strings pass through unchanged; only the first character is
            // upper-cased and the rest is kept.
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
