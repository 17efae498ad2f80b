#!/usr/bin/env python3
# The Compose compiler plugin on Maven Central is built for kotlin-compiler-embeddable, where IntelliJ's
# classes lie under org.jetbrains.kotlin.com.intellij; kotlin-maven-plugin runs kotlin-compiler, where they
# lie under com.intellij. Rewrites the plugin jar's class names (constant pool strings) to the latter.
import struct, sys, zipfile
src, dst = sys.argv[1], sys.argv[2]
OLD, NEW = b'org/jetbrains/kotlin/com/intellij/', b'com/intellij/'
OLDD, NEWD = b'org.jetbrains.kotlin.com.intellij.', b'com.intellij.'
SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}

def relocate(data):
    out = bytearray(data[:10])
    count = struct.unpack('>H', data[8:10])[0]
    pos, i = 10, 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            n = struct.unpack('>H', data[pos + 1:pos + 3])[0]
            s = data[pos + 3:pos + 3 + n].replace(OLD, NEW).replace(OLDD, NEWD)
            out += bytes([1]) + struct.pack('>H', len(s)) + s
            pos += 3 + n
        else:
            out += data[pos:pos + 1 + SIZES[tag]]
            pos += 1 + SIZES[tag]
            if tag in (5, 6):
                i += 1
        i += 1
    return bytes(out + data[pos:])

with zipfile.ZipFile(src) as zin, zipfile.ZipFile(dst, 'w', zipfile.ZIP_DEFLATED) as zout:
    for item in zin.infolist():
        data = zin.read(item.filename)
        if item.filename.endswith('.class'):
            data = relocate(data)
        else:
            data = data.replace(OLDD, NEWD)
        zout.writestr(item, data)
