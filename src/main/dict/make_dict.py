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
Also writes the voice files the canvas dictionary's DictDataLoader reads, for the English words that have a
phonetic line: src/main/resources/res/audio/cide.vix (64 reserved bytes, u32 count, then per clip file its last
bound: word + 00 00, u32 index, u32 size; one file here, bounded by "~", after every English word) and its clip
file cide.v00 (4 reserved bytes, u32 count of first-letter nodes, then a three-level tree over the words' first
three characters, 0 for a missing one: nodes {u32 character, u32 count, u32 absolute offset} of the next level, and
on the last level of the word list; word list entries {word + 00 00, u32 clip length, u32 absolute clip offset};
then the clips). Every word shares one blank placeholder clip (an AMR header and no frames).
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


def voice_files(words):
    """The clip file: a tree over the first three characters of the sorted words, then their entries."""
    def key(word, level):
        return ord(word[level]) if len(word) > level else 0

    def groups(items, level):
        out = []
        for w in items:
            if not out or out[-1][0] != key(w, level):
                out.append((key(w, level), []))
            out[-1][1].append(w)
        return out

    clip = b'#!AMR\n'
    levels = [groups(words, 0)]  # per level: (key, words) nodes in writing order
    for level in (1, 2):
        levels.append([g for _, ws in levels[-1] for g in groups(ws, level)])
    lists_at = 8 + 12 * sum(len(nodes) for nodes in levels)
    entry_size = lambda w: len(utf16(w)) + 2 + 8
    clip_at = lists_at + sum(entry_size(w) for w in words)
    out, offsets = b'', [8, 8 + 12 * len(levels[0]), 8 + 12 * (len(levels[0]) + len(levels[1]))]
    at = [offsets[1], offsets[2], lists_at]  # where each level's children go next
    for level, nodes in enumerate(levels):
        for k, ws in nodes:
            count = len(groups(ws, level + 1)) if level < 2 else len(ws)
            out += struct.pack('<III', k, count, at[level])
            at[level] += 12 * count if level < 2 else sum(entry_size(w) for w in ws)
    for w in words:
        out += utf16(w) + b'\0\0' + struct.pack('<II', len(clip), clip_at)
    clip_file = struct.pack('<II', 0, len(levels[0])) + out + clip
    index = b'\0' * 64 + struct.pack('<I', 1) + utf16('~') + b'\0\0' + struct.pack('<II', 0, len(clip_file))
    return index, clip_file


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
    spoken = sorted(w for name, entries in files.items() if name.startswith('ec/')
                    for w, text in entries.items() if text.startswith('&'))
    index, clip_file = voice_files(spoken)
    os.makedirs(os.path.join(OUT, 'res', 'audio'), exist_ok=True)
    open(os.path.join(OUT, 'res', 'audio', 'cide.vix'), 'wb').write(index)
    open(os.path.join(OUT, 'res', 'audio', 'cide.v00'), 'wb').write(clip_file)
    print('res/audio/cide.v00', len(spoken), 'words')


if __name__ == '__main__':
    main()
