/*
 * Helpers shared by the plug-in tests. run loads the named world's resource, builds the input from
 * a single-quoted JSON request, keeps that input in the in field and dispatches the command to a
 * plug-in class in this package. zip writes temporary archives from name and content pairs, and
 * entries lists the names in an archive.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;

import kd.bos.world.World;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.example.PacketExample;

/** Runs a plug-in as the example does, in the source or the target world. */
final class Packets {
    /**
     * Shared by all tests; it holds only the input of the latest run, and the next run overwrites
     * it.
     */
    static SdpInputParams in;

    static SdpOutputParams run(String world, String command, String plugin, String request) throws Exception {
        World.loadResource("worlds/platform-" + world + ".json");
        in = PacketExample.input(JSON.parseObject(request));
        // The plug-in is given by its short name, so "IscImpl" resolves to
        // kd.sys.ricc.business.datapacket.core.impl.plugin.IscImpl.
        return PacketExample.run(command, Packets.class.getPackageName() + "." + plugin, in);
    }

    /** A zip of the given entries: name, content, name, content, ... */
    static String zip(String... entries) throws IOException {
        Path path = Files.createTempFile("packet", ".zip");
        // The zip stream is closed before the path is returned, which writes the central
        // directory; the temp file is left on disk.
        try (OutputStream file = Files.newOutputStream(path); ZipOutputStream out = new ZipOutputStream(file)) {
            // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException
            // at the last name; passing none gives an empty archive.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return path.toString();
    }

    static List<String> entries(String zip) throws IOException {
        try (ZipFile file = new ZipFile(zip)) {
            // The names are collected in archive order before the file is closed.
            return file.stream().map(ZipEntry::getName).collect(Collectors.toList());
        }
    }
}
