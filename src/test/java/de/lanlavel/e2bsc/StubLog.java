package de.lanlavel.e2bsc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/** Reads the calls that the native stand-in logged to the file named by E2BSC_STUB_LOG. */
public final class StubLog
{
    private static final Path LOG = Paths.get(System.getenv("E2BSC_STUB_LOG"));

    public static void clear() throws IOException
    {
        Files.write(LOG, new byte[0]);
    }

    public static List<String> lines() throws IOException
    {
        return Files.readAllLines(LOG);
    }

    public static boolean has(String call) throws IOException
    {
        return lines().contains(call);
    }
}
