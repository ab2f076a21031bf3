// Stand-in backend (cloud code of the local Parse server): shared helpers for users, dialogues,
// messages, bans and the PubNub stand-in that the cloud functions in this folder use.
const S = require('../settings');

const M = { useMasterKey: true };
const DAY = 24 * 3600 * 1000;

function fail(message) {
  throw new Parse.Error(Parse.Error.SCRIPT_FAILED, message);
}

// parse-server reads dots in a function name as namespaces, so "v2:chat.my" could not be found:
// functions are defined with "_" for ".", and parse-server.js rewrites the requested name the same way.
function define(name, handler) {
  Parse.Cloud.define(name.replace(/\./g, '_'), handler);
}

function me(req) {
  if (!req.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'invalid session token');
  return req.user.fetch(M);
}

async function getById(className, id) {
  if (!id) return null;
  return new Parse.Query(className).get(id, M).catch(() => null);
}

async function usersById(ids) {
  const users = await new Parse.Query(Parse.User).containedIn('objectId', ids.filter(Boolean)).limit(1000).find(M);
  return new Map(users.map(u => [u.id, u]));
}

const karma = u => (u.get('rating') || 0) - (u.get('antiKarma') || 0);
const avatarOf = u => (u.get('isVIP') && u.get('premiumAvatar')) || u.get('avatar') || 0;
const nameOf = u => (u ? u.get('profileName') || u.get('username') : 'Anonymous');
const userChannel = u => u.get('pvtChannelId') || u.id;
const avatarUrl = id => `${S.ASSETS_URL}avatars/${id}@3x`;

// A date parameter: a Parse date (decoded to Date), an ISO string, epoch ms or {iso}/{date}.
function toDate(v) {
  if (v === undefined || v === null || v === '') return undefined;
  const d = v instanceof Date ? v : new Date(typeof v === 'object' ? v.iso || v.date : v);
  return isNaN(d) ? undefined : d;
}

// Drops null and undefined values: the client parses every key it finds.
function compact(obj) {
  return Object.fromEntries(Object.entries(obj).filter(([, v]) => v !== undefined && v !== null));
}

// The profile map that Utils.profileFromMap reads (getUserData, getActiveUsers).
function profileMap(u) {
  const art = u.get('artifacts') || [];
  return compact({
    objectId: u.id,
    username: u.get('username'),
    profileName: nameOf(u),
    age: u.get('age'),
    avatar: avatarOf(u),
    karma: karma(u),
    isAdmin: !!u.get('isAdmin'),
    female: u.get('female'),
    roses: art[0] || 0,
    teddies: art[1] || 0,
    hearts: art[2] || 0,
    diamonds: art[3] || 0,
    blessed: !!u.get('blessed'),
    likesFemale: u.get('likesFemale'),
    likesMale: u.get('likesMale'),
    isVIP: !!u.get('isVIP'),
    accessories: u.get('accessories') || [],
    minKarma: u.get('minKarma'),
    showOnline: u.get('showOnline') !== false,
    aboutMe: u.get('aboutMe'),
  });
}

// Fields of another user that may be handed out as a Parse user object.
const PUBLIC_USER_FIELDS = ['username', 'profileName', 'age', 'avatar', 'premiumAvatar', 'isVIP', 'isAdmin',
  'female', 'blessed', 'aboutMe', 'rating', 'antiKarma', 'minKarma', 'accessories', 'showOnline'];

function publicUsers(ids) {
  return new Parse.Query(Parse.User).containedIn('objectId', ids).select(PUBLIC_USER_FIELDS).limit(1000).find(M);
}

// ---- dialogues ----

const members = d => [d.get('founderId'), d.get('guestId'), ...(d.get('members') || [])].filter(Boolean);
const isMember = (d, uid) => members(d).includes(uid);
const otherOf = (d, uid) => (d.get('founderId') === uid ? d.get('guestId') : d.get('founderId'));

async function getDialogue(id, uid) {
  const d = await getById('Dialogues', id);
  if (!d) fail('dialogue not found');
  if (d.get('private') && uid && !isMember(d, uid)) fail('code002 you are not a member of this chat');
  return d;
}

async function findPrivate(a, b) {
  const q1 = new Parse.Query('Dialogues').equalTo('founderId', a).equalTo('guestId', b);
  const q2 = new Parse.Query('Dialogues').equalTo('founderId', b).equalTo('guestId', a);
  return Parse.Query.or(q1, q2).equalTo('private', true).descending('updatedAt').first(M);
}

async function findOrCreatePrivate(user, other, fields = {}) {
  if (user.id === other.id) fail('you cannot chat with yourself');
  const found = await findPrivate(user.id, other.id);
  if (found) {
    if ((found.get('leftBy') || []).length) {
      found.remove('leftBy', user.id);
      await found.save(null, M);
    }
    return found;
  }
  const d = new Parse.Object('Dialogues');
  const acl = new Parse.ACL();
  acl.setReadAccess(user.id, true);
  acl.setReadAccess(other.id, true);
  d.setACL(acl);
  d.set({
    founderId: user.id, foundername: nameOf(user), founderAvatar: avatarOf(user),
    guestId: other.id, guestname: nameOf(other), guestAvatar: avatarOf(other),
    acceptRandoms: other.get('acceptRandoms') !== false,
    private: true, public: false, secret: false, messageCount: 0, flags: 0,
    lang: user.get('userLangs') || ['en'], groupAdmins: [], lastmessage: '', ...fields,
  });
  return d.save(null, M);
}

// The HashMap that getDialogue answers (copied by Utils.fetchDialogue into a local Dialogues row).
function dialogueMap(d) {
  return compact({
    objectId: d.id,
    guestname: d.get('guestname'), foundername: d.get('foundername'),
    guestId: d.get('guestId') || 'none', founderId: d.get('founderId'),
    private: !!d.get('private'), public: !!d.get('public'), secret: !!d.get('secret'),
    founderAvatar: d.get('founderAvatar') || 0, guestAvatar: d.get('guestAvatar') || 0,
    lastmessage: d.get('lastmessage') || '', groupAdmins: d.get('groupAdmins') || [],
    lang: d.get('lang') || [], flags: d.get('flags') || 0, humanLink: d.get('humanLink') || '',
  });
}

function memberDto(u) {
  if (!u) return null;
  return {
    objectId: u.id, nick: nameOf(u),
    userIcon: { url: avatarUrl(avatarOf(u)), width: 96, flagAnim: false },
    avatar: { avatarId: avatarOf(u), accessories: u.get('accessories') || [], isSuper: !!u.get('isVIP') },
  };
}

// DialogueDto of the v2 API (apiv2/dialogues/api/DialogueDto.kt): user1 is the founder, user2 the
// guest; type is "private", "public" or "group".
function dialogueDto(d, uid, users, unread) {
  const own = d.get('lastSenderId') === uid;
  const title = d.get('private') ? (d.get('founderId') === uid ? d.get('guestname') : d.get('foundername')) : d.get('name');
  return {
    objectId: d.id, title, description: d.get('description') || '',
    type: d.get('private') ? 'private' : d.get('public') ? 'public' : 'group',
    user1: memberDto(users.get(d.get('founderId'))), user2: memberDto(users.get(d.get('guestId'))),
    lastMessage: { text: d.get('lastmessage') || '', read: own, isSuper: !!d.get('lastSuper') },
    unreadCount: unread || 0, messageCount: d.get('messageCount') || 0,
    groupAdmins: d.get('groupAdmins') || [], flags: d.get('flags') || 0, humanLink: d.get('humanLink') || '',
    createdAt: d.createdAt, updatedAt: d.updatedAt,
  };
}

async function dialogueDtos(list, uid) {
  const users = await usersById(list.flatMap(d => [d.get('founderId'), d.get('guestId')]));
  const unread = await Promise.all(list.map(d => unreadCount(d, uid)));
  return list.map((d, i) => dialogueDto(d, uid, users, unread[i]));
}

// When a user last read a dialogue: the last time they fetched its messages ("Reads", one per
// user and dialogue).
const readOf = (d, uid) => new Parse.Query('Reads').equalTo('user', uid).equalTo('dialogueId', d.id).first(M);

async function markRead(d, uid) {
  const r = (await readOf(d, uid)) || new Parse.Object('Reads', { ACL: new Parse.ACL() });
  await r.save({ user: uid, dialogueId: d.id, readAt: new Date() }, M);
}

// The other users' messages in the dialogue since the user last read it.
async function unreadCount(d, uid) {
  const read = await readOf(d, uid);
  const q = new Parse.Query('Messages').equalTo('dialogue', d.id).notEqualTo('senderId', uid).notEqualTo('deleted', true);
  if (read) q.greaterThan('createdAt', read.get('readAt'));
  return q.count(M);
}

// A user's complaint about a message or chat, kept for the moderators.
async function recordComplaint(reporter, dialogueId, messageId, violatorId, isPrivate, reason) {
  const c = new Parse.Object('Complaints');
  c.setACL(new Parse.ACL());
  await c.save({ reporter, dialogueId, messageId, violatorId, private: !!isPrivate, reason: reason || '' }, M);
}

// ---- bans ----

function activeBans(uid) {
  return new Parse.Query('Bans').equalTo('blocked', uid).greaterThan('endsAt', new Date()).descending('createdAt').find(M);
}

async function canBan(d, u) {
  if (u.get('isAdmin')) return true;
  return !d.get('private') && (d.get('founderId') === u.id || (d.get('groupAdmins') || []).includes(u.id));
}

// ---- messages ----

async function checkCanPost(d, u) {
  const bans = await activeBans(u.id);
  if (bans.some(b => b.get('user') === 'all' || b.get('user') === d.id)) fail('code003 you are banned in this chat');
  if (d.get('private')) {
    if (!isMember(d, u.id)) fail('code002 you are not a member of this chat');
    const other = await getById(Parse.User, otherOf(d, u.id));
    if (other && (u.get('blockedBy') || []).includes(other.id)) fail('code002 this user has blocked you');
    if (other && (other.get('minKarma') || 0) > karma(u)) {
      fail('code002 minkarama: your karma is below what this user accepts');
    }
  }
}

// Sender fields and receiver of a new message; the ACL lets only the sender read it over REST.
function fillMessage(m, d, u) {
  m.set({
    dialogue: d.id, senderId: u.id, sendersName: nameOf(u), avatar: avatarOf(u),
    blessed: !!(u.get('isVIP') && u.get('blessed')), accessories: u.get('accessories') || [],
    color: u.get('color') || 0,
    receiver: d.get('private') ? otherOf(d, u.id) : d.get('public') ? 'public' : 'group',
  });
  const acl = new Parse.ACL();
  acl.setReadAccess(u.id, true);
  m.setACL(acl);
}

function newMessage(d, u, text) {
  const m = new Parse.Object('Messages');
  m.set({ message: text, antiFlood: true });
  fillMessage(m, d, u);
  return m;
}

const mediaUrl = m => (m.get('photo') ? m.get('photo').url() : undefined);

// The JSON that Utils.parseMessageJson reads from a PubNub message.
function pubnubPayload(m) {
  return compact({
    objectId: m.id, receiver: m.get('receiver'), sender: m.get('senderId'), senderId: m.get('senderId'),
    sendersName: m.get('sendersName'), message: m.get('message'), dialogue: m.get('dialogue'),
    createdAt: m.createdAt.getTime(), avatar: m.get('avatar') || 0, blessed: !!m.get('blessed'),
    color: m.get('color') || 0, s: false, highlighted: false, accessories: m.get('accessories') || [],
    mediaUrl: mediaUrl(m),
  });
}

// A message in the v2 API (SendMessageResponse; also each entry of v2:chat.message.history).
function v2Message(m, sender) {
  const text = m.get('message') || '';
  const sticker = text.startsWith('[sticker=') ? text.slice(9, -1) : null;
  return {
    id: m.id, createdAt: m.createdAt, updatedAt: m.updatedAt, dialogueId: m.get('dialogue'),
    type: m.get('photo') ? (text.startsWith('[video]') ? 'video' : 'photo') : sticker ? 'sticker' : 'text',
    sender: m.get('anonymous') ? { objectId: m.get('senderId'), nick: 'Anonymous' } : memberDto(sender),
    media: m.get('photo') ? { url: mediaUrl(m) } : null,
    text, color: String(m.get('color') || 0), sticker, gift: null, karma: sender ? karma(sender) : 0,
    likesCount: (m.get('lovers') || []).length, presenter: null, receiver: null, s: false,
  };
}

// ---- PubNub stand-in ----

async function publish(channel, payload) {
  const url = `http://${S.PUBNUB_ORIGIN}/publish/${S.PUBNUB_PUBLISH_KEY}/${S.PUBNUB_SUBSCRIBE_KEY}/0/` +
    `${encodeURIComponent(channel)}/0/${encodeURIComponent(JSON.stringify(payload))}?uuid=parse-server`;
  try {
    await fetch(url);
  } catch (e) {
    console.error('pubnub publish failed', channel, e.message);
  }
}

module.exports = {
  S, M, DAY, fail, define, me, getById, usersById, karma, avatarOf, nameOf, userChannel, toDate, compact,
  profileMap, PUBLIC_USER_FIELDS, publicUsers, members, isMember, otherOf, getDialogue, findPrivate, findOrCreatePrivate,
  dialogueMap, memberDto, dialogueDtos, markRead, recordComplaint, activeBans, canBan, checkCanPost, fillMessage, newMessage,
  pubnubPayload, v2Message, publish,
};
