// Stand-in backend (cloud code of the local Parse server): the in-app catalogue (avatars,
// accessories, sticker sets), purchases and gifts paid with karma or already owned tokens, worn
// accessories, and store receipts, which are recorded but never credited (no store can verify
// them here).
const L = require('./lib');
const { M, fail, me, define } = L;

const { ACCESSORIES, AVATARS, STICKERS, CLASSES } = require('./catalogue');
const PRICED = new Map([
  ...ACCESSORIES.map(a => [a.code, { karma: a.prices.karma, tokens: a.prices.tokens }]),
  ...AVATARS.map(a => ['avatar' + a.idx, { karma: a.priceKarma, tokens: Math.ceil(a.priceKarma / 100) }]),
  ...STICKERS.map(s => [s.idx, { karma: s.priceKarma, tokens: s.priceTokens }]),
]);

const owns = (u, sku) => (PRICED.get(sku) || {}).karma === 0 || (u.get('purchases') || []).includes(sku);

define('v1:iap.all', async req => {
  const u = await me(req);
  return {
    actionPrices: { setOwnedAvatar: { priceKarma: 100 }, setColor: { priceKarma: 500 }, getSP1MTrial: { sku: 'sp1month' } },
    classes: CLASSES,
    avatars: { items: AVATARS.map(a => ({ ...a, idx: Number(a.idx), free: a.priceKarma === 0,
      purchased: owns(u, 'avatar' + a.idx) })) },
    accessories: { items: ACCESSORIES.map(a => ({ ...a, available: true, purchased: owns(u, a.code),
      purchase: { iap: { sku: a.code } } })) },
    stickers: { items: STICKERS.map(s => ({ ...s, free: s.priceKarma === 0, available: true, purchased: owns(u, s.idx) })) },
  };
});

// Gifts for another user: their token price (as the client shows it) and the slot of the
// receiver's artifacts they add to (roses, teddies, hearts, diamonds).
const GIFTS = { rose: [1000, 0], teddy: [3000, 1], heart: [5000, 2], diamond: [10000, 3] };

async function sendGifts(u, gifts, receiverId) {
  const receiver = await L.getById(Parse.User, receiverId);
  if (!receiver || receiver.id === u.id) fail('gift receiver not found');
  const total = gifts.reduce((sum, g) => sum + GIFTS[g][0], 0);
  const balance = u.get('antiTokens') || 0;
  if (total > balance) fail(`code30 not enough tokens: ${total} needed, ${balance} owned`);
  u.increment('antiTokens', -total);
  await u.save(null, M);
  const art = [0, 1, 2, 3].map(i => (receiver.get('artifacts') || [])[i] || 0);
  gifts.forEach(g => art[GIFTS[g][1]]++);
  await receiver.save({ artifacts: art }, M);
  return { purchased: gifts, spent: total };
}

// skus: a list (accessory codes such as "h3", "avatar5", or gifts for receiver) or one sticker set
// name. currency "karma" spends karma (rating); any other currency spends the user's antiTokens.
define('v1:iap.purchase', async req => {
  const u = await me(req);
  const gifts = [].concat(req.params.skus || []).filter(s => GIFTS[s]);
  if (gifts.length) return sendGifts(u, gifts, req.params.receiver);
  const skus = [].concat(req.params.skus || []).filter(s => !owns(u, s));
  const unknown = skus.find(s => !PRICED.has(s));
  if (unknown) fail('unknown sku ' + unknown);
  const karmaCurrency = req.params.currency === 'karma';
  const total = skus.reduce((sum, s) => sum + PRICED.get(s)[karmaCurrency ? 'karma' : 'tokens'], 0);
  const balance = karmaCurrency ? L.karma(u) : u.get('antiTokens') || 0;
  if (total > balance) fail(`code30 not enough ${karmaCurrency ? 'karma' : 'tokens'}: ${total} needed, ${balance} owned`);
  u.increment(karmaCurrency ? 'rating' : 'antiTokens', -total);
  skus.forEach(s => u.addUnique('purchases', s));
  await u.save(null, M);
  return { purchased: skus, spent: total };
});

// Wears the chosen accessories (codes such as h3, e1, c2; id 0 = none) if they are owned.
define('getAccessories', async req => {
  const u = await me(req);
  const codes = (req.params.accessories || []).filter(c => !/^[hec]0$/.test(c));
  const missing = codes.find(c => !PRICED.has(c) || !owns(u, c));
  if (missing) fail(`accessory ${missing} is not purchased`);
  u.set('accessories', codes);
  return u.save(null, M);
});

// A store receipt can't be verified here, so it is recorded and refused: nothing is credited.
define('purchaseAntiTokens', async req => {
  const u = await me(req);
  const p = req.params;
  const dup = Parse.Query.or(
    new Parse.Query('Receipts').equalTo('orderId', p.orderId || '-'),
    new Parse.Query('Receipts').equalTo('receiptData', p.receiptData || '-'));
  if (await dup.first(M)) fail('duplicate receipt found');
  const r = new Parse.Object('Receipts');
  r.setACL(new Parse.ACL());
  await r.save({ user: u.id, product: p.product, receiptData: p.receiptData, orderId: p.orderId, verified: false }, M);
  fail('the receipt could not be verified: no store is reachable, nothing was credited');
});

define('sendReceipts', async req => {
  const u = await me(req);
  const r = new Parse.Object('Receipts');
  r.setACL(new Parse.ACL());
  await r.save({ user: u.id, data: String(req.params.data || '') }, M);
  return 'ok';
});
