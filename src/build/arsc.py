"""Debian's aapt always puts an (empty) attr type at type id 1; R.java numbers drawable 1, mipmap 2,
raw 3, string 4. This drops the empty attr type from the packaged resources.arsc and moves every other
type down by one, so the packaged ids are R.java's. Usage: arsc.py resources.ap_"""
import struct, sys, zipfile

def pool(strings):
    # A UTF-8 string pool chunk holding the given strings.
    data, offsets = b'', []
    for s in strings:
        raw = s.encode()
        offsets.append(len(data))
        data += bytes([len(s), len(raw)]) + raw + b'\0'
    data += b'\0' * (-len(data) % 4)
    start = 28 + 4 * len(strings)
    return struct.pack('<HHIIIIII', 1, 28, start + len(data), len(strings), 0, 0x100, start, 0) + \
        b''.join(struct.pack('<I', o) for o in offsets) + data

def strings(chunk):
    count, _, flags, start = struct.unpack_from('<IIII', chunk, 8)
    out = []
    for i in range(count):
        at = start + struct.unpack_from('<I', chunk, 28 + 4 * i)[0]
        if flags & 0x100:
            at += 1 + (chunk[at] >> 7)
            n = chunk[at] if chunk[at] < 0x80 else ((chunk[at] & 0x7f) << 8) | chunk[at + 1]
            at += 1 + (chunk[at] >> 7)
            out.append(chunk[at:at + n].decode())
        else:
            n = struct.unpack_from('<H', chunk, at)[0]
            out.append(chunk[at + 2:at + 2 + 2 * n].decode('utf-16-le'))
    return out

def patch(table):
    header = table[:12]
    at = 12
    gsize = struct.unpack_from('<I', table, at + 4)[0]
    globalpool = table[at:at + gsize]
    at += gsize
    psize = struct.unpack_from('<I', table, at + 4)[0]
    pkg = table[at:at + psize]
    rest = table[at + psize:]
    phead = bytearray(pkg[:288])
    type_off, _, key_off = struct.unpack_from('<III', phead, 268)
    types = strings(pkg[type_off:key_off])
    assert types[0] == 'attr'
    newtypes = pool(types[1:])
    body = newtypes + pkg[key_off:key_off + struct.unpack_from('<I', pkg, key_off + 4)[0]]
    at = key_off + struct.unpack_from('<I', pkg, key_off + 4)[0]
    while at < len(pkg):
        kind, _, size = struct.unpack_from('<HHI', pkg, at)
        chunk = bytearray(pkg[at:at + size])
        at += size
        if chunk[8] == 1:
            assert kind == 0x0202 and struct.unpack_from('<I', chunk, 12)[0] == 0, 'attr type is not empty'
            continue
        chunk[8] -= 1
        body += bytes(chunk)
    struct.pack_into('<I', phead, 4, 288 + len(body))
    struct.pack_into('<III', phead, 268, 288, len(types) - 1, 288 + len(newtypes))
    out = bytes(phead) + body
    table = bytearray(header + globalpool + out + rest)
    struct.pack_into('<I', table, 4, len(table))
    return bytes(table)

path = sys.argv[1]
with zipfile.ZipFile(path) as z:
    entries = [(i, z.read(i.filename)) for i in z.infolist()]
with zipfile.ZipFile(path, 'w') as z:
    for info, data in entries:
        z.writestr(info, patch(data) if info.filename == 'resources.arsc' else data)
