/*
 * File extensions, each with a leading dot, for JAR, JavaScript and Python files.
 */
package at.lorrorix.flowy.core.consts;

public final class FileExtConst {

    public static final String JAR = ".jar";

    public static final String JS = ".js";

    public static final String PY = ".py";

    private FileExtConst() {}

}
