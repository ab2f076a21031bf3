// Stand-in for the app's asset and media hosts: avatar, accessory and sticker images (plain
// one-colour PNG placeholders made here), the accessory-position maps, the media hosts (files
// uploaded to the local Parse server), shared-message images and the link pages.
// Base: ASSETS_URL of settings.env.
const fs = require('fs');
const http = require('http');
const path = require('path');
const zlib = require('zlib');
const S = require('./settings');
const C = require('./cloud/catalogue');

const CRC = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});
function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = CRC[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function chunk(type, data) {
  const len = Buffer.alloc(4);
  len.writeUInt32BE(data.length);
  const body = Buffer.concat([Buffer.from(type), data]);
  const crc = Buffer.alloc(4);
  crc.writeUInt32BE(crc32(body));
  return Buffer.concat([len, body, crc]);
}

// A size x size RGB PNG of one colour, the colour taken from the name so items differ.
function placeholderPng(name, size = 96) {
  let h = 0;
  for (const ch of name) h = (h * 31 + ch.charCodeAt(0)) >>> 0;
  const rgb = [h & 0xff, (h >> 8) & 0xff, (h >> 16) & 0xff];
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0);
  ihdr.writeUInt32BE(size, 4);
  ihdr.set([8, 2, 0, 0, 0], 8);
  const row = Buffer.concat([Buffer.from([0]), Buffer.from(Array(size).fill(rgb).flat())]);
  const raw = Buffer.concat(Array(size).fill(row));
  return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}

const AVATAR_IDS = [0, ...C.AVATARS.map(a => Number(a.idx))];
const PLACE_BOX = { h: [32, 0, 64, 40], e: [34, 44, 60, 24], c: [44, 80, 40, 20] }; // x, y, w, h on a 128 px avatar

// Rows for the accessory-position database: one per avatar and accessory.
function accessoryMap() {
  return AVATAR_IDS.filter(Boolean).flatMap(a => C.ACCESSORIES.map(acc => {
    const [x, y, w, h] = PLACE_BOX[acc.code[0]];
    return { avatar: 'a' + a, accesorie: acc.code, x, y, w, h, r: 0, xr: 0, yr: 0 };
  }));
}

const images = {
  accs: name => C.ACCESSORIES.some(a => name === a.code + '@3x' || name === a.code),
  avatars: name => AVATAR_IDS.some(id => name === id + '@3x' || name === String(id)),
  stickers: name => C.STICKERS.some(s => s.items.includes(name)),
  share: name => /^\w+\.png$/.test(name),
};

function send(res, status, type, body) {
  res.writeHead(status, { 'Content-Type': type });
  res.end(body);
}

http.createServer((req, res) => {
  // The app joins its base URL and folder with an extra '/', so empty path parts are skipped.
  const parts = decodeURIComponent(req.url.split('?')[0]).split('/').filter(Boolean);
  const [dir, ...rest] = parts;
  const name = rest.join('/');
  if (images[dir] && rest.length === 1 && images[dir](name)) {
    return send(res, 200, 'image/png', placeholderPng(dir + '/' + name));
  }
  if (dir === 'maps' && rest[0] === 'accs' && rest[1] === String(C.ACCS_VERSION)) {
    return send(res, 200, 'application/json', JSON.stringify(accessoryMap()));
  }
  if ((dir === 'thumb' || dir === 'media') && rest.length === 1) {
    const file = path.join(S.STUBS_RUN_DIR, 'files', path.basename(name));
    if (fs.existsSync(file)) return send(res, 200, 'application/octet-stream', fs.readFileSync(file));
  }
  if (dir === 'l' && (rest[0] === 'g' || rest[0] === 'u') && rest.length === 2) {
    return send(res, 200, 'text/plain', `${rest[0] === 'g' ? 'group' : 'profile'} ${rest[1]}\n`);
  }
  if (dir === 'health') return send(res, 200, 'text/plain', 'ok\n');
  send(res, 404, 'text/plain', 'not found\n');
}).listen(Number(S.ASSETS_PORT), '127.0.0.1', () => console.log('asset stand-in on', S.ASSETS_URL));
