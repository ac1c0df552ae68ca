// Replacement for gcache's Builders: builds a cache kept in memory (LRU) and in files under the root
// directory; each entry stores its expiry time and is dropped once expired.
package io.ganguo.app.gcache;

import io.ganguo.app.gcache.interfaces.GCache;
import io.ganguo.app.gcache.interfaces.Transcoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class Builders {

    public static CacheBuilder newBuilder() {
        return new CacheBuilder();
    }

    public static class CacheBuilder {
        private Transcoder transcoder;
        private File root;
        private long maxDisk = 10 << 20, maxMemory = 1 << 20, defaultTime = 60000;

        public CacheBuilder withTranscoder(Transcoder t) {
            transcoder = t;
            return this;
        }

        public CacheBuilder withCacheRootDirectory(File dir) {
            root = dir;
            return this;
        }

        public CacheBuilder maxDiskUsageBytes(int bytes) {
            maxDisk = bytes;
            return this;
        }

        public CacheBuilder maxMemoryUsageBytes(int bytes) {
            maxMemory = bytes;
            return this;
        }

        public CacheBuilder defaultCacheTime(int ms) {
            defaultTime = ms;
            return this;
        }

        public GCache build() {
            return new Cache(this);
        }
    }

    private static final class Cache implements GCache {
        private final CacheBuilder cfg;
        private final File dir;
        private final LinkedHashMap<String, Object[]> memory = new LinkedHashMap<>(16, 0.75f, true);
        private long memoryBytes;

        Cache(CacheBuilder cfg) {
            this.cfg = cfg;
            dir = cfg.root == null ? null : new File(cfg.root, "gcache");
            if (dir != null) dir.mkdirs();
        }

        @Override
        public synchronized void put(String key, Object value, long cacheTimeMs) {
            byte[] data = cfg.transcoder.encode(value);
            long expires = System.currentTimeMillis() + (cacheTimeMs > 0 ? cacheTimeMs : cfg.defaultTime);
            drop(key);
            memory.put(key, new Object[]{expires, data});
            memoryBytes += data.length;
            for (Iterator<Object[]> it = memory.values().iterator(); memoryBytes > cfg.maxMemory && it.hasNext(); ) {
                memoryBytes -= ((byte[]) it.next()[1]).length;
                it.remove();
            }
            if (dir == null) return;
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file(key)))) {
                out.writeLong(expires);
                out.write(data);
            } catch (Exception ignored) {
            }
            trimDisk();
        }

        @Override
        public synchronized Object get(String key) {
            Object[] e = memory.get(key);
            if (e == null && dir != null && file(key).exists()) {
                File f = file(key);
                try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
                    long expires = in.readLong();
                    byte[] data = new byte[(int) f.length() - 8];
                    in.readFully(data);
                    e = new Object[]{expires, data};
                } catch (Exception ignored) {
                }
            }
            if (e == null) return null;
            if ((Long) e[0] < System.currentTimeMillis()) {
                drop(key);
                return null;
            }
            return cfg.transcoder.decode((byte[]) e[1]);
        }

        private void drop(String key) {
            Object[] old = memory.remove(key);
            if (old != null) memoryBytes -= ((byte[]) old[1]).length;
            if (dir != null) file(key).delete();
        }

        private void trimDisk() {
            File[] files = dir.listFiles();
            if (files == null) return;
            long total = 0;
            for (File f : files) total += f.length();
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (int i = 0; total > cfg.maxDisk && i < files.length; i++) {
                total -= files[i].length();
                files[i].delete();
            }
        }

        private File file(String key) {
            try {
                byte[] h = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
                return new File(dir, String.format("%032x", new BigInteger(1, h)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
