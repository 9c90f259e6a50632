// Stand-in for TaCZ's TimelessAPI: gun and attachment data, read from the stand-in pack file guns.properties.
package com.tacz.guns.api;

import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.BulletData;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Gun and attachment indexes come from one class-path properties file, read on first use and then
 * kept, unlike TaCZ, which builds them from its loaded gun packs. A missing file makes the getter
 * throw UncheckedIOException. Since nothing is stored then, the next call tries to read the file
 * again.
 */
public class TimelessAPI {
    private static final String PACK = "com/tacz/guns/guns.properties";
    private static Map<ResourceLocation, CommonGunIndex> guns; // sorted by id
    private static Map<ResourceLocation, CommonAttachmentIndex> attachments;

    public static Optional<CommonGunIndex> getCommonGunIndex(ResourceLocation gunId) {
        load();
        return Optional.ofNullable(guns.get(gunId));
    }

    public static Optional<CommonAttachmentIndex> getCommonAttachmentIndex(ResourceLocation attachmentId) {
        load();
        return Optional.ofNullable(attachments.get(attachmentId));
    }

    public static Map<ResourceLocation, CommonGunIndex> getAllCommonGunIndex() {
        load();
        return Collections.unmodifiableMap(guns);
    }

    public static Map<ResourceLocation, CommonAttachmentIndex> getAllCommonAttachmentIndex() {
        load();
        return Collections.unmodifiableMap(attachments);
    }

    /** The pack file is a class resource: the build copies the .properties files of stubs/ to the classes. */
    private static synchronized void load() {
        if (guns != null) return;
        Properties p = new Properties();
        try (InputStream in = open()) {
            p.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("TaCZ stand-in pack " + PACK, e);
        }
        Map<ResourceLocation, CommonGunIndex> g = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        Map<ResourceLocation, CommonAttachmentIndex> a = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        for (String key : p.stringPropertyNames()) {
            String[] f = p.getProperty(key).split("\\s*,\\s*");
            if (key.startsWith("attachment.")) {
                a.put(new ResourceLocation("tacz", key.substring("attachment.".length())),
                        new CommonAttachmentIndex(AttachmentType.valueOf(f[0].trim().toUpperCase(Locale.ROOT))));
            } else {
                GunData data = new GunData(Integer.parseInt(f[1]),
                        new BulletData(Float.parseFloat(f[2]), Float.parseFloat(f[3])),
                        FireMode.valueOf(f[4]), "manual".equals(f[5].trim()));
                g.put(new ResourceLocation("tacz", key), new CommonGunIndex(f[0].trim(), data));
            }
        }
        guns = g;
        attachments = a;
    }

    private static InputStream open() throws IOException {
        InputStream in = TimelessAPI.class.getClassLoader().getResourceAsStream(PACK);
        if (in == null) throw new IOException("missing class resource " + PACK);
        return in;
    }
}
