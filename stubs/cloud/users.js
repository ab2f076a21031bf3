// Stand-in backend (cloud code of the local Parse server): users and profiles, blocks, bans and
// appeals, mates (friend requests) and the favourites backup.
const L = require('./lib');
const { M, DAY, fail, me, define } = L;

Parse.Cloud.beforeSave(Parse.User, req => {
  if (req.original) return;
  const u = req.object;
  for (const [k, v] of Object.entries({ rating: 0, antiKarma: 0, antiTokens: 0, msgCount: 0, avatar: 1 })) {
    if (u.get(k) === undefined) u.set(k, v);
  }
  if (!u.get('profileName')) u.set('profileName', u.get('username'));
});

const userBy = (field, value) => new Parse.Query(Parse.User).equalTo(field, value).first(M);

define('checkUsername', async req => {
  const name = String(req.params.username || '').toLowerCase().trim();
  if (!name) fail('username is empty');
  return (await userBy('username', name)) ? 'taken' : 'available';
});

define('validateEmail', async req => {
  if (!/^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(String(req.params.email || ''))) fail('invalid email address');
  return 'valid';
});

define('saveUserData', async req => {
  const u = await me(req);
  const p = req.params;
  if (p.username && p.username.toLowerCase() !== u.get('username')) {
    const name = p.username.toLowerCase().trim();
    if (await userBy('username', name)) fail('this username is already taken');
    const changed = u.get('usernameChangedAt');
    if (changed && Date.now() - changed.getTime() < 30 * DAY) fail('the username can be changed only once per month');
    u.set({ username: name, usernameChangedAt: new Date() });
  }
  if (p.email && p.email.toLowerCase() !== u.get('email')) {
    const email = p.email.toLowerCase().trim();
    if (await userBy('email', email)) fail('this email already exists');
    u.set({ email, emailIsVerified: false });
  }
  if (p.phone && p.phone !== u.get('phone')) {
    if (await userBy('phone', p.phone)) fail('this phone is already taken');
    u.set('phone', p.phone);
  }
  if (p.country) u.set('country', p.country);
  return u.save(null, M);
});

define('getUserData', async req => {
  await me(req);
  const u = await L.getById(Parse.User, req.params.userId);
  if (!u) fail('user not found');
  return L.profileMap(u);
});

define('getUsernameByPhone', async req => {
  const u = await userBy('phone', String(req.params.phone || ''));
  if (!u) fail('No users found with such a phone number');
  return u.get('username');
});

define('v1:user.completeRegistration', async req => {
  const u = await me(req);
  await u.save({ registrationCompleted: true }, M);
  return 'ok';
});

define('v1:user.setReferrer', async req => {
  const u = await me(req);
  const key = req.params.referrerGroupId ? 'referrerGroupId' : 'referrerId';
  if (!req.params[key]) fail('no referrer given');
  if (!u.get(key)) await u.save({ [key]: req.params[key] }, M);
  return 'ok';
});

// No mail can leave this machine: the request is recorded on the user and answered as sent.
define('v2:profile.resendEmailVerification', async req => {
  const u = await me(req);
  if (String(req.params.email || '').toLowerCase() !== u.get('email')) fail('this email is not the email of the account');
  await u.save({ emailVerificationRequestedAt: new Date() }, M);
  return 'sent';
});

define('v2:profile.me.contentSettings', async req => {
  const u = await me(req);
  await u.save({ design: req.params.design }, M);
  return 'ok';
});

// Favourite dialogue ids, kept in the user's "more" object.
define('backup', async req => {
  const u = await me(req);
  let more = u.get('more');
  if (!more) {
    more = new Parse.Object('More');
    const acl = new Parse.ACL();
    acl.setReadAccess(u.id, true);
    more.setACL(acl);
  }
  await more.save({ favorites: req.params.favorites || [] }, M);
  if (!u.get('more')) await u.save({ more }, M);
  return 'ok';
});

// ---- blocks: the blocked user's "blockedBy" list holds who blocked them ----

async function target(req) {
  const t = await L.getById(Parse.User, req.params.blockedId);
  if (!t) fail('user not found');
  return t;
}

define('BlockPrivate', async req => {
  const u = await me(req);
  const t = await target(req);
  t.addUnique('blockedBy', u.id);
  await t.save(null, M);
  return 'ok';
});

define('UnblockPrivate', async req => {
  const u = await me(req);
  const t = await target(req);
  t.remove('blockedBy', u.id);
  await t.save(null, M);
  return 'ok';
});

define('getBlock', async req => {
  const u = await me(req);
  return { blocked: ((await target(req)).get('blockedBy') || []).includes(u.id) };
});

define('getBlockedUsers', async req => {
  const u = await me(req);
  const list = await new Parse.Query(Parse.User).containsAll('blockedBy', [u.id]).select('objectId').limit(1000).find(M);
  return list.map(b => ({ userId: b.id }));
});

// ---- bans: "user" is the scope ("all" or a dialogue id), "blocked" the banned user ----

define('canIBan', async req => {
  const u = await me(req);
  return { canIBan: await L.canBan(await L.getDialogue(req.params.dialogueId, u.id), u) };
});

define('BanUser', async req => {
  const u = await me(req);
  const p = req.params;
  const d = await L.getDialogue(p.dialogueId, u.id);
  const own = await L.getById('Messages', p.messageId);
  // The sender deletes their own message ("delete"); no ban and no moderation rights needed.
  if (p.reason === 'delete' && own && own.get('dialogue') === d.id && own.get('senderId') === u.id) {
    await own.save({ deleted: true }, M);
    return { blocked: false, deleted: true };
  }
  // From a user who may not ban here, the call is a complaint: it is recorded for the moderators.
  if (!(await L.canBan(d, u))) {
    await L.recordComplaint(u.id, d.id, p.messageId, p.blockedId, d.get('private'), p.reason);
    return { blocked: false, complained: true };
  }
  const ban = new Parse.Object('Bans');
  ban.setACL(new Parse.ACL());
  await ban.save({
    blocked: p.blockedId, user: u.get('isAdmin') ? 'all' : d.id, endsAt: new Date(Date.now() + DAY),
    admin: u.id, adminName: L.nameOf(u), reason: p.reason, dialogueId: d.id, messageId: p.messageId,
    lastmessage: p.lastmessage,
  }, M);
  const m = await L.getById('Messages', p.messageId);
  if (m && m.get('dialogue') === d.id) await m.save({ deleted: true }, M);
  return { banned: true, user: ban.get('user'), endsAt: ban.get('endsAt') };
});

define('getBan', async req => {
  await me(req);
  const [ban] = await L.activeBans(req.params.blockedId);
  if (!ban) return { blocked: false };
  return { blocked: true, user: ban.get('user'), endsAt: ban.get('endsAt'), adminName: ban.get('adminName') };
});

// The remaining time of the caller's newest active ban and the appeal terms the ban screen shows.
define('banInfo', async req => {
  const u = await me(req);
  const [ban] = await L.activeBans(u.id);
  if (!ban) return {};
  const s = Math.max(0, Math.floor((ban.get('endsAt') - Date.now()) / 1000));
  return { reason: ban.get('reason') || 'system', karmaBack: 50, karmaNeeded: 150,
    days: Math.floor(s / 86400), hours: Math.floor(s / 3600) % 24, minutes: Math.floor(s / 60) % 60, seconds: s % 60 };
});

// The caller's latest ban, over or not; null when there was none.
define('v2:profile.lastBan', async req => {
  const u = await me(req);
  const ban = await new Parse.Query('Bans').equalTo('blocked', u.id).descending('createdAt').first(M);
  return ban ? { reason: ban.get('reason') || 'system', endsAt: ban.get('endsAt') } : null;
});

// The appeal goes into a private chat with the moderator who banned (or any admin); its id is the
// answer, which the ban screen opens.
define('appealBan', async req => {
  const u = await me(req);
  const [ban] = await L.activeBans(u.id);
  if (!ban) fail('you have no active ban');
  const p = req.params;
  await ban.save({ appeal: p.reason }, M);
  const admin = (await L.getById(Parse.User, ban.get('admin'))) || (await userBy('isAdmin', true));
  if (!admin || admin.id === u.id) fail('there is no moderator to appeal to');
  const d = await L.findOrCreatePrivate(u, admin);
  const left = `${p.days || 0}d ${p.hours || 0}h ${p.minutes || 0}m ${p.seconds || 0}s`;
  await L.newMessage(d, u, `Ban appeal (${p.reason}, ${left} left)`).save(null, M);
  return d.id;
});

// ---- mates: Mates rows {sender, receiver, accepted, rejected} ----

const ptr = id => Parse.User.createWithoutData(id);

function mateBetween(a, b) {
  const q1 = new Parse.Query('Mates').equalTo('sender', ptr(a)).equalTo('receiver', ptr(b));
  const q2 = new Parse.Query('Mates').equalTo('sender', ptr(b)).equalTo('receiver', ptr(a));
  return Parse.Query.or(q1, q2).first(M);
}

function myMates(uid) {
  const q = field => new Parse.Query('Mates').equalTo(field, ptr(uid));
  return Parse.Query.or(q('sender'), q('receiver')).limit(1000).find(M);
}

function mateState(x, uid) {
  if (!x) return 'NONE';
  if (x.get('accepted')) return 'PAIRED';
  if (x.get('rejected')) return 'REJECTED';
  return x.get('sender').id === uid ? 'REQUESTED' : 'AWAITING';
}

define('v2:contact.mate.request', async req => {
  const u = await me(req);
  const other = await L.getById(Parse.User, req.params.userId);
  if (!other || other.id === u.id) fail('user not found');
  const x = await mateBetween(u.id, other.id);
  if (!x) {
    const row = new Parse.Object('Mates');
    row.setACL(new Parse.ACL());
    await row.save({ sender: ptr(u.id), receiver: ptr(other.id), accepted: false, rejected: false }, M);
  } else if (x.get('receiver').id === u.id && !x.get('accepted')) {
    await x.save({ accepted: true, rejected: false }, M);
  }
  return true;
});

define('v2:contact.mate.accept', async req => {
  const u = await me(req);
  const x = await mateBetween(u.id, req.params.userId);
  if (!x || x.get('receiver').id !== u.id) fail('no mate request from this user');
  await x.save({ accepted: true, rejected: false }, M);
  return true;
});

define('v2:contact.mate.reject', async req => {
  const u = await me(req);
  const x = await mateBetween(u.id, req.params.userId);
  if (!x) fail('no mate request with this user');
  if (x.get('sender').id === u.id) await x.destroy(M);
  else await x.save({ accepted: false, rejected: true }, M);
  return true;
});

define('v2:contact.mate.isPaired', async req => {
  const u = await me(req);
  return mateState(await mateBetween(u.id, req.params.userId), u.id).toLowerCase();
});

// ProfileBasic entries: userId, name, gender, karma, subtitle, avatar{id, accessories}, publicState.
define('v2:contact.mate.list', async req => {
  const u = await me(req);
  const rows = await myMates(u.id);
  const users = await L.usersById(rows.flatMap(x => [x.get('sender').id, x.get('receiver').id]));
  const out = { mates: [], awaiting: [], requests: [] };
  for (const x of rows) {
    const state = mateState(x, u.id);
    const o = users.get(x.get('sender').id === u.id ? x.get('receiver').id : x.get('sender').id);
    const list = { PAIRED: out.mates, AWAITING: out.awaiting, REQUESTED: out.requests }[state];
    if (!o || !list) continue;
    list.push({ userId: o.id, name: L.nameOf(o), gender: o.get('female') ? 'FEMALE' : 'MALE', karma: L.karma(o),
      subtitle: o.get('aboutMe') || '', avatar: { id: L.avatarOf(o), accessories: o.get('accessories') || [] },
      publicState: state });
  }
  return out;
});

// The older friend-request screen reads the same Mates rows, with the public fields of both users.
define('getMyFriendRequests', async req => {
  const u = await me(req);
  const q = field => new Parse.Query('Mates').equalTo(field, ptr(u.id));
  const keys = ['sender', 'receiver'].flatMap(k => L.PUBLIC_USER_FIELDS.map(f => `${k}.${f}`));
  return Parse.Query.or(q('sender'), q('receiver')).include(['sender', 'receiver'])
    .select('accepted', 'rejected', ...keys).limit(1000).find(M);
});
