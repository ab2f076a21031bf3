// Stand-in backend (cloud code of the local Parse server): dialogues and messages, including the
// v2 chat API (joining, accepting, chat ratings) and the Messages triggers that publish every new
// message to the PubNub stand-in.
const L = require('./lib');
const { M, fail, me, define } = L;

const escapeRe = s => s.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
const randomLink = () => Math.random().toString(36).slice(2, 10);

// A message saved by the client itself (Messages over REST): checks and sender fields.
Parse.Cloud.beforeSave('Messages', async req => {
  if (req.original || req.master || !req.user) return;
  const u = await req.user.fetch(M);
  const d = await L.getDialogue(req.object.get('dialogue'), u.id);
  await L.checkCanPost(d, u);
  L.fillMessage(req.object, d, u);
});

// Every new message updates its dialogue and its sender, and goes out over PubNub to the
// dialogue's channel and, in a private chat, to the receiver's own channel.
Parse.Cloud.afterSave('Messages', async req => {
  const m = req.object;
  if (req.original) {
    if (m.get('deleted') && !req.original.get('deleted')) {
      await L.publish(m.get('dialogue'), { android: true, did: m.get('dialogue'), mid: m.id });
    }
    return;
  }
  const d = await L.getById('Dialogues', m.get('dialogue'));
  if (!d) return;
  d.set('lastmessage', m.get('message'));
  d.set('lastSenderId', m.get('senderId'));
  d.set('lastSuper', !!m.get('blessed'));
  d.increment('messageCount');
  if (!d.get('private')) d.addUnique('members', m.get('senderId'));
  d.remove('leftBy', m.get('senderId'));
  await d.save(null, M);
  const sender = await L.getById(Parse.User, m.get('senderId'));
  if (sender) {
    sender.increment('msgCount');
    await sender.save(null, M);
  }
  const payload = L.pubnubPayload(m);
  await L.publish(d.id, payload);
  if (d.get('private')) {
    const receiver = await L.getById(Parse.User, m.get('receiver'));
    if (receiver) await L.publish(L.userChannel(receiver), payload);
  }
});

// Sends into an existing dialogue, or first creates the private dialogue of a temp chat
// ("freshDialogue"): the other user is otherObject, or the username otherName from a contact.
define('sendMessage', async req => {
  const u = await me(req);
  const p = req.params;
  let d = p.dialogueId && p.dialogueId !== 'freshDialogue' ? await L.getById('Dialogues', p.dialogueId) : null;
  if (!d) {
    const other = p.otherObject && p.otherObject !== 'none'
      ? await L.getById(Parse.User, p.otherObject)
      : await new Parse.Query(Parse.User).equalTo('username', String(p.otherName || '').toLowerCase()).first(M);
    if (!other) fail('user not found');
    d = await L.findOrCreatePrivate(u, other);
  }
  await L.checkCanPost(d, u);
  const m = L.newMessage(d, u, p.message);
  if (p.mediaData) {
    const name = String(p.message).startsWith('[video]') ? 'video.mp4' : 'photo.jpeg';
    const file = new Parse.File(name, { base64: p.mediaData });
    await file.save(M);
    m.set('photo', file);
  }
  return m.save(null, M);
});

async function messagesSince(d, since) {
  const q = new Parse.Query('Messages').equalTo('dialogue', d.id).notEqualTo('deleted', true);
  if (since) q.greaterThan('createdAt', since);
  const messages = (await q.descending('createdAt').limit(100).find(M)).reverse();
  const dq = new Parse.Query('Messages').equalTo('dialogue', d.id).equalTo('deleted', true);
  if (since) dq.greaterThan('updatedAt', since);
  const deletes = (await dq.select('objectId').limit(1000).find(M)).map(m => m.id);
  return { messages, deletes };
}

define('getMessagesAndRemoves', async req => {
  const u = await me(req);
  const d = await L.getDialogue(req.params.dialogueId, u.id);
  await L.markRead(d, u.id);
  return messagesSince(d, L.toDate(req.params.laterThan));
});

define('v2:chat.message.history', async req => {
  const u = await me(req);
  const d = await L.getDialogue(req.params.dialogueId, u.id);
  await L.markRead(d, u.id);
  const { messages, deletes } = await messagesSince(d, L.toDate(req.params.since));
  const senders = await L.usersById(messages.map(m => m.get('senderId')));
  return { messages: messages.map(m => L.v2Message(m, senders.get(m.get('senderId')))), deletes };
});

define('v2:chat.my', async req => {
  const u = await me(req);
  const q = Parse.Query.or(
    new Parse.Query('Dialogues').equalTo('founderId', u.id),
    new Parse.Query('Dialogues').equalTo('guestId', u.id),
    new Parse.Query('Dialogues').containsAll('members', [u.id]));
  const since = L.toDate(req.params.laterThen);
  if (since) q.greaterThan('updatedAt', since);
  const list = (await q.descending('updatedAt').limit(500).find(M)).filter(d => !(d.get('leftBy') || []).includes(u.id));
  return L.dialogueDtos(list, u.id);
});

define('v2:chat.getPrivate', async req => {
  const u = await me(req);
  const other = await L.getById(Parse.User, req.params.otherUserId || req.params.userId);
  if (!other) fail('user not found');
  const d = await L.findOrCreatePrivate(u, other, { anonymous: !!req.params.isAnonymous });
  return (await L.dialogueDtos([d], u.id))[0];
});

define('v2:chat.message.sendText', async req => {
  const u = await me(req);
  const d = await L.getDialogue(req.params.dialogueId, u.id);
  await L.checkCanPost(d, u);
  const m = L.newMessage(d, u, req.params.text);
  m.set('anonymous', !!req.params.isAnonymous);
  await m.save(null, M);
  return L.v2Message(m, u);
});

// Pairs the caller with a random user who accepts random chats, leaving out the partners of the
// caller's last chats and blocked users either way.
define('startRandomChat', async req => {
  const u = await me(req);
  if ((await L.activeBans(u.id)).some(b => b.get('user') === 'all')) fail('CODE100 you are banned');
  const exclude = new Set([u.id, ...(u.get('blockedBy') || [])]);
  const last = req.params.myLastChats || [];
  if (last.length) {
    const ds = await new Parse.Query('Dialogues').containedIn('objectId', last).limit(100).find(M);
    ds.forEach(d => L.members(d).forEach(id => exclude.add(id)));
  }
  const blocked = new Parse.Query(Parse.User).containsAll('blockedBy', [u.id]).select('objectId').limit(1000);
  (await blocked.find(M)).forEach(b => exclude.add(b.id));
  const candidates = (await new Parse.Query(Parse.User).notContainedIn('objectId', [...exclude]).limit(500).find(M))
    .filter(c => c.get('acceptRandoms') !== false && c.get('getRandoms') !== false);
  if (!candidates.length) fail('no users are available for a random chat now');
  const other = candidates[Math.floor(Math.random() * candidates.length)];
  const d = await L.findOrCreatePrivate(u, other, { random: true });
  return { objectId: d.id, guestname: L.nameOf(other), guestId: other.id,
    acceptRandoms: other.get('acceptRandoms') !== false, avatar: L.avatarOf(other) };
});

define('createGroupChat', async req => {
  const u = await me(req);
  if ((await L.activeBans(u.id)).some(b => b.get('user') === 'all')) {
    fail('you are in prison: banned users cannot create group chats');
  }
  const p = req.params;
  if (!p.name) fail('a group needs a name');
  const d = new Parse.Object('Dialogues');
  d.set({
    name: p.name, guestname: p.name, description: p.description || '',
    founderId: u.id, foundername: L.nameOf(u), founderAvatar: L.avatarOf(u),
    private: false, public: !!p.public, secret: !!p.secret, groupAdmins: [u.id], members: [u.id],
    lang: u.get('userLangs') || ['en'], flags: 0, humanLink: randomLink(), messageCount: 0, lastmessage: '',
  });
  return d.save(null, M);
});

define('getDialogue', async req => {
  const u = await me(req);
  return L.dialogueMap(await L.getDialogue(req.params.dialogueId, u.id));
});

define('getTopChats', async req => {
  await me(req);
  const q = new Parse.Query('Dialogues').equalTo('public', true);
  const since = L.toDate(req.params.laterThen);
  if (since) q.greaterThanOrEqualTo('updatedAt', since);
  if (req.params.searchText) q.matches('name', escapeRe(req.params.searchText), 'i');
  return q.descending('messageCount').limit(50).find(M);
});

define('exitGroupChat', async req => {
  const u = await me(req);
  const d = await L.getDialogue(req.params.chat, u.id);
  d.remove('members', u.id);
  d.remove('groupAdmins', u.id);
  d.addUnique('leftBy', u.id);
  await d.save(null, M);
  return 'ok';
});

define('exitPrivateChat', async req => {
  const u = await me(req);
  const d = await L.getDialogue(req.params.chat, u.id);
  d.addUnique('leftBy', u.id);
  await d.save(null, M);
  return 'ok';
});

define('getActiveUsers', async req => {
  const u = await me(req);
  const d = await L.getDialogue(req.params.dialogue, u.id);
  const users = await L.usersById(L.members(d));
  return [...users.values()].sort((a, b) => b.updatedAt - a.updatedAt).map(L.profileMap);
});

define('addMod', async req => {
  const u = await me(req);
  const d = await L.getDialogue(req.params.dialogue, u.id);
  if (d.get('founderId') !== u.id && !u.get('isAdmin')) fail('only the founder can add moderators');
  d.addUnique('groupAdmins', req.params.modId);
  await d.save(null, M);
  return 'ok';
});

define('removeMod', async req => {
  const u = await me(req);
  const d = await L.getDialogue(req.params.dialogue, u.id);
  if (d.get('founderId') !== u.id && !u.get('isAdmin')) fail('only the founder can remove moderators');
  d.remove('groupAdmins', req.params.modId);
  await d.save(null, M);
  return 'ok';
});

async function readableMessage(id, uid) {
  const m = await L.getById('Messages', id);
  if (!m) fail('message not found');
  await L.getDialogue(m.get('dialogue'), uid);
  return m;
}

define('loveMessage', async req => {
  const u = await me(req);
  const m = await readableMessage(req.params.messageId, u.id);
  if ((m.get('lovers') || []).includes(u.id)) fail('you have already loved this message');
  m.addUnique('lovers', u.id);
  await m.save(null, M);
  const sender = await L.getById(Parse.User, m.get('senderId'));
  if (sender && sender.id !== u.id) {
    sender.increment('rating');
    await sender.save(null, M);
  }
  return { loves: m.get('lovers').length };
});

define('getMessageLovers', async req => {
  const u = await me(req);
  const m = await readableMessage(req.params.message, u.id);
  return L.publicUsers(m.get('lovers') || []);
});

define('v1:message.share', async req => {
  const u = await me(req);
  const m = await readableMessage(req.params.messageId, u.id);
  m.increment('shares');
  await m.save(null, M);
  return { url: `${L.S.ASSETS_URL}share/${m.id}.png` };
});

define('getPhotos', async req => {
  const u = await me(req);
  const list = await new Parse.Query('Messages').containedIn('objectId', req.params.ids || [])
    .exists('photo').notEqualTo('deleted', true).limit(1000).find(M);
  const out = [];
  for (const m of list) {
    const d = await L.getById('Dialogues', m.get('dialogue'));
    if (d && (!d.get('private') || L.isMember(d, u.id))) out.push(m);
  }
  return out;
});

define('sendComplaint', async req => {
  const u = await me(req);
  const p = req.params;
  await L.recordComplaint(u.id, p.dialogueId, p.messageId, p.violatorId, p.private, p.reason);
  return 'ok';
});

// Joins a group chat (closed ones too); users banned there or everywhere are refused.
define('v2:chat.join', async req => {
  const u = await me(req);
  const d = await L.getDialogue(req.params.dialogueId, u.id);
  if (d.get('private')) fail('code002 a private chat cannot be joined');
  if ((await L.activeBans(u.id)).some(b => b.get('user') === 'all' || b.get('user') === d.id)) {
    fail('code003 you are banned in this chat');
  }
  d.addUnique('members', u.id);
  d.remove('leftBy', u.id);
  await d.save(null, M);
  return true;
});

// The guest of a private chat accepts it.
define('v2:chat.accept', async req => {
  const u = await me(req);
  const d = await L.getDialogue(req.params.dialogueId, u.id);
  if (!d.get('private') || d.get('guestId') !== u.id) fail('code002 only the invited user can accept this chat');
  await d.save({ accepted: true }, M);
  return true;
});

// Chat ratings: one per user, dialogue and round (rounds count from 1).
const ratingOf = (d, u, round) => new Parse.Query('ChatRatings').equalTo('dialogueId', d.id)
  .equalTo('user', u.id).equalTo('round', Number(round)).first(M);

async function ratingTarget(req) {
  const u = await me(req);
  const d = await L.getDialogue(req.params.dialogueId, u.id);
  if (!L.isMember(d, u.id)) fail('code002 you are not a member of this chat');
  if (!(Number(req.params.round) >= 1)) fail('no rating round given');
  return { u, d };
}

// The user may rate once per round, after some chatting there.
define('v2:chat.rating.check', async req => {
  const { u, d } = await ratingTarget(req);
  return Number(req.params.chattingTime) > 0 && !(await ratingOf(d, u, req.params.round));
});

define('v2:chat.rating.save', async req => {
  const { u, d } = await ratingTarget(req);
  const p = req.params;
  const rating = Number(p.rating);
  if (!(rating >= 1 && rating <= 5)) fail('a rating is a number from 1 to 5');
  const r = (await ratingOf(d, u, p.round)) || new Parse.Object('ChatRatings', { ACL: new Parse.ACL() });
  await r.save({ dialogueId: d.id, user: u.id, round: Number(p.round), rating,
    chattingTime: Number(p.chattingTime) || 0 }, M);
  return true;
});
