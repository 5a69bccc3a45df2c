#!/usr/bin/env python3
"""Builds the offline dictionary files from words.txt beside this script.

Writes src/main/resources/ec/<letter>_ec.DIC (English headwords, by first letter) and
src/main/resources/ce/<n>_ce.DIC (Chinese headwords, n chosen as SearchEngine.mappingDict does).
Layout (all ints little-endian int32, text UTF-16LE without BOM):
  header 52 bytes: signature, id, 4 shorts, word count @16, max word length @20, index offset @24,
  index length @28, word list offset @32, word list length @36, data offset @40, data length @44, 2 shorts;
  index: {u16 key char 0, u16 key char 1 (0 for a 1-char word), i32 offset of the block's first word-list entry,
  relative to the word list}, one block per distinct two-character prefix, ascending, then a sentinel item;
  word list: {word, 00 00, i32 offset of its explanation relative to the data}, sorted, ended by an empty word
  (00 00) with the data length as its offset, which the sentinel points at;
  data: an empty text (00 00), then each explanation + 00 00, in word-list order, so that no explanation offset
  has 0 in its low 16 bits (read backwards, the word list takes such an offset for the end of a word).
Run: python3 src/main/dict/make_dict.py
"""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'resources')
CE_LIST = '一凉叙墓应拦期灌羔踩'


def read_words(path):
    """Entries are separated by blank lines: the headword, then the explanation lines as stored."""
    entries, block = {}, []
    for line in open(path, encoding='utf-8').read().split('\n') + ['']:
        if line.startswith('#'):
            continue
        if line.strip():
            block.append(line.rstrip())
        elif block:
            entries[block[0]] = '\n'.join(block[1:])
            block = []
    return entries


def utf16(text):
    return text.encode('utf-16-le')


def key_of(word):
    return (ord(word[0]), ord(word[1]) if len(word) > 1 else 0)


def build(entries):
    words = sorted(entries)  # code-point order, which is String.compareTo's for these words
    data, offsets = b'\0\0', []
    for w in words:
        offsets.append(len(data))
        data += utf16(entries[w]) + b'\0\0'
    wordlist, index = b'', []
    for w, off in zip(words, offsets):
        if not index or index[-1][0] != key_of(w):
            index.append((key_of(w), len(wordlist)))
        wordlist += utf16(w) + b'\0\0' + struct.pack('<i', off)
    end = len(wordlist)
    wordlist += b'\0\0' + struct.pack('<i', len(data))
    index_bytes = b''.join(struct.pack('<HHi', k[0], k[1], off) for k, off in index)
    index_bytes += struct.pack('<HHi', 0xFFFF, 0xFFFF, end)
    index_off = 52
    list_off = index_off + len(index_bytes)
    data_off = list_off + len(wordlist)
    header = struct.pack('<iihhhhiiiiiiiihh', 0x44494358, 1, 1, 0, 0, 0, len(words),
                         max(len(w) for w in words), index_off, len(index_bytes), list_off, len(wordlist),
                         data_off, len(data), 0, 0)
    assert len(header) == 52
    return header + index_bytes + wordlist + data


def ce_file(word):
    n = 10
    for i in range(len(CE_LIST) - 1):
        if CE_LIST[i] <= word < CE_LIST[i + 1]:
            n = i + 1
            break
    return 'ce/%d_ce.DIC' % n


def main():
    files = {}
    for word, text in read_words(os.path.join(HERE, 'words.txt')).items():
        name = 'ec/%s_ec.DIC' % word[0] if 'a' <= word[0] <= 'z' else ce_file(word)
        files.setdefault(name, {})[word] = text
    for name, entries in sorted(files.items()):
        path = os.path.join(OUT, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(build(entries))
        print(name, len(entries), 'words')


if __name__ == '__main__':
    main()
