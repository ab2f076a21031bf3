// Stand-in for the PubNub network: the part of PubNub's REST protocol that the PubNub Java SDK 4.x
// uses (publish GET/POST, subscribe long-poll, presence heartbeat/leave with "-pnpres" events,
// here-now, time), for any keys, kept in memory. Origin: PUBNUB_ORIGIN of settings.env.
const http = require('http');
const S = require('./settings');

const KEEP_MS = 10 * 60 * 1000; // how long published messages stay fetchable
const POLL_MS = 280 * 1000; // long-poll hold, under the SDK's 310 s subscribe timeout

let last = 0n;
function timetoken() {
  const t = BigInt(Date.now()) * 10000n;
  last = t > last ? t : last + 1n;
  return last;
}

const log = []; // {tt, at, channel, payload, uuid}
const waiters = new Set(); // open subscribe calls: {channels, since, res, uuid, timer}
const presence = new Map(); // channel -> Map(uuid -> {seen, timeout})

function send(res, status, body) {
  const text = typeof body === 'string' ? body : JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=UTF-8', 'Access-Control-Allow-Origin': '*' });
  res.end(text);
}

function subscribeBody(tt, messages) {
  const m = messages.map(e => ({ a: '1', f: 0, i: e.uuid, p: { t: String(e.tt), r: 1 }, k: S.PUBNUB_SUBSCRIBE_KEY,
    c: e.channel, b: e.channel, d: e.payload }));
  return `{"t":{"t":"${tt}","r":1},"m":${JSON.stringify(m)}}`;
}

function pending(w) {
  return log.filter(e => e.tt > w.since && w.channels.has(e.channel));
}

function answer(w, messages) {
  clearTimeout(w.timer);
  waiters.delete(w);
  const tt = messages.length ? messages[messages.length - 1].tt : w.since;
  send(w.res, 200, subscribeBody(tt, messages));
}

function publish(channel, payload, uuid) {
  const e = { tt: timetoken(), at: Date.now(), channel, payload, uuid: uuid || '' };
  log.push(e);
  while (log.length && log[0].at < Date.now() - KEEP_MS) log.shift();
  for (const w of waiters) if (w.channels.has(channel)) answer(w, pending(w));
  return e.tt;
}

// ---- presence ----

function occupants(channel) {
  return presence.get(channel) || new Map();
}

function event(channel, action, uuid) {
  const occupancy = occupants(channel).size;
  publish(channel + '-pnpres', { action, uuid, occupancy, timestamp: Math.floor(Date.now() / 1000) }, uuid);
}

function here(channels, uuid, timeout) {
  for (const ch of channels) {
    if (ch.endsWith('-pnpres')) continue;
    if (!presence.has(ch)) presence.set(ch, new Map());
    const isNew = !presence.get(ch).has(uuid);
    presence.get(ch).set(uuid, { seen: Date.now(), timeout: Number(timeout) || 300 });
    if (isNew) event(ch, 'join', uuid);
  }
}

function leave(channels, uuid, action = 'leave') {
  for (const ch of channels) {
    if (occupants(ch).delete(uuid)) event(ch, action, uuid);
  }
}

setInterval(() => {
  const polling = new Set([...waiters].map(w => w.uuid));
  for (const [ch, map] of presence) {
    for (const [uuid, p] of map) {
      if (polling.has(uuid)) p.seen = Date.now();
      else if (Date.now() - p.seen > p.timeout * 1000) leave([ch], uuid, 'timeout');
    }
  }
}, 5000).unref();

function hereNowBody(channels, q, multi = channels.length > 1) {
  const entry = ch => {
    const list = [...occupants(ch).keys()];
    const o = { occupancy: list.length };
    if (q.get('disable_uuids') !== '1') o.uuids = q.get('state') === '1' ? list.map(uuid => ({ uuid, state: {} })) : list;
    return o;
  };
  if (!multi) return { status: 200, message: 'OK', service: 'Presence', ...entry(channels[0]) };
  const payload = { channels: {}, total_channels: 0, total_occupancy: 0 };
  for (const ch of channels) {
    const o = entry(ch);
    payload.channels[ch] = o;
    payload.total_channels++;
    payload.total_occupancy += o.occupancy;
  }
  return { status: 200, message: 'OK', service: 'Presence', payload };
}

// ---- routes ----

const split = s => decodeURIComponent(s).split(',').filter(Boolean);

function handle(req, res, body) {
  const url = new URL(req.url, 'http://x');
  const q = url.searchParams;
  const parts = url.pathname.split('/').filter(Boolean);
  const uuid = q.get('uuid') || '';
  let m;
  if (parts[0] === 'time') return send(res, 200, `[${timetoken()}]`);
  if (parts[0] === 'publish' && parts.length >= 6) {
    const raw = req.method === 'POST' ? body : decodeURIComponent(parts.slice(6).join('/'));
    let payload;
    try {
      payload = JSON.parse(raw);
    } catch (e) {
      return send(res, 400, [0, 'Invalid JSON', String(timetoken())]);
    }
    return send(res, 200, `[1,"Sent","${publish(decodeURIComponent(parts[4]), payload, uuid)}"]`);
  }
  if (parts[0] === 'v2' && parts[1] === 'subscribe' && parts.length >= 4) {
    const channels = split(parts[3]);
    here(channels, uuid, q.get('heartbeat'));
    const w = { channels: new Set(channels), since: BigInt(q.get('tt') || '0'), res, uuid };
    if (w.since === 0n) return send(res, 200, subscribeBody(timetoken(), []));
    const ready = pending(w);
    if (ready.length) return send(res, 200, subscribeBody(ready[ready.length - 1].tt, ready));
    w.timer = setTimeout(() => answer(w, []), POLL_MS);
    waiters.add(w);
    res.on('close', () => {
      clearTimeout(w.timer);
      waiters.delete(w);
    });
    return;
  }
  if ((m = url.pathname.match(/^\/v2\/presence\/sub[-_]key\/[^/]+\/channel\/([^/]+)(\/heartbeat|\/leave)?$/))) {
    const channels = split(m[1]);
    if (m[2] === '/heartbeat') {
      here(channels, uuid, q.get('heartbeat'));
      return send(res, 200, { status: 200, message: 'OK', service: 'Presence' });
    }
    if (m[2] === '/leave') {
      leave(channels, uuid);
      return send(res, 200, { status: 200, message: 'OK', action: 'leave', service: 'Presence' });
    }
    return send(res, 200, hereNowBody(channels, q));
  }
  if (url.pathname.match(/^\/v2\/presence\/sub[-_]key\/[^/]+$/)) {
    return send(res, 200, hereNowBody([...presence.keys()].filter(ch => occupants(ch).size), q, true));
  }
  send(res, 404, { status: 404, error: true, message: 'Not supported by the PubNub stand-in', service: 'stub' });
}

http.createServer((req, res) => {
  let body = '';
  req.on('data', c => (body += c));
  req.on('end', () => handle(req, res, body));
}).listen(Number(S.PUBNUB_PORT), '127.0.0.1', () => console.log('pubnub stand-in on', S.PUBNUB_ORIGIN));
