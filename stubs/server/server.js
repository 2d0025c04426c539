// Local stand-in for the outside world of the taxi-driver app: the dispatch server that commands
// drivers (Socket.IO 2 and HTTP over TLS at dispatch.example / fleet-server.example), Google's Maps web
// services (maps.googleapis.com), Foursquare venue search (api.foursquare.com) and an SMTP host.
// It listens as one HTTP proxy; every answer is computed from the request and from data.json.
'use strict';

const http = require('http');
const https = require('https');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');
const crypto = require('crypto');
const { execFileSync } = require('child_process');
const socketio = require('socket.io');
const { SMTPServer } = require('smtp-server');

const HOST = process.env.HOST || '127.0.0.1';
const PORT = Number(process.env.PORT) || 8089;
const SMTP_PORT = Number(process.env.SMTP_PORT) || 2525;
const RUN = path.join(__dirname, 'run');
const DATA = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));

const DISPATCH_HOSTS = ['dispatch.example', 'fleet-server.example'];
const IMAGE_HOST = 'images.dispatch.example';
const TLS_HOSTS = ['maps.googleapis.com', 'api.foursquare.com', 'dispatch.example', 'fleet-server.example'];

// ---------------------------------------------------------------- small helpers

const clone = (x) => JSON.parse(JSON.stringify(x));
const round2 = (n) => Math.round((Number(n) || 0) * 100) / 100;
const num = (v, d) => (v === undefined || v === null || v === '' || isNaN(Number(v)) ? d : Number(v));
const digits = (s) => String(s == null ? '' : s).replace(/\D/g, '');
const isoOf = (ms) => new Date(ms).toISOString();
const nowIso = () => new Date().toISOString();

function samePhone(a, b) {
  const x = digits(a), y = digits(b);
  return x.length >= 7 && y.length >= 7 && (x === y || x.endsWith(y) || y.endsWith(x));
}

function haversine(lat1, lng1, lat2, lng2) {
  const r = Math.PI / 180, R = 6371000;
  const dLat = (lat2 - lat1) * r, dLng = (lng2 - lng1) * r;
  const a = Math.sin(dLat / 2) ** 2 + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin(dLng / 2) ** 2;
  return Math.round(2 * R * Math.asin(Math.min(1, Math.sqrt(a))));
}

// A socket payload may be an object, a JSON text, a plain string or a Java object's toString().
function asObject(p) {
  if (p && typeof p === 'object' && !Array.isArray(p)) return p;
  if (typeof p === 'string') {
    try { const j = JSON.parse(p); if (j && typeof j === 'object' && !Array.isArray(j)) return j; } catch (e) { /* not JSON */ }
  }
  return {};
}
function asText(p) {
  if (typeof p === 'string' || typeof p === 'number') return String(p).trim();
  if (p && typeof p === 'object' && p.bookId != null) return String(p.bookId);
  return '';
}

function zoneParts(ms, tz) {
  const f = new Intl.DateTimeFormat('en-US', {
    timeZone: tz, hourCycle: 'h23', weekday: 'short', year: 'numeric', month: '2-digit', day: '2-digit',
    hour: '2-digit', minute: '2-digit', second: '2-digit'
  });
  const o = {};
  for (const p of f.formatToParts(new Date(ms))) o[p.type] = p.value;
  return { weekday: o.weekday, year: +o.year, month: +o.month, day: +o.day, hour: +o.hour % 24, minute: +o.minute, second: +o.second };
}

// "yyyy-MM-dd HH:mm:ss" read as a wall-clock time in zone tz (UTC when tz is unknown).
function zonedToMs(text, tz) {
  const m = /^(\d{4})[-/](\d{1,2})[-/](\d{1,2})(?:[ T](\d{1,2}):(\d{2})(?::(\d{2}))?)?/.exec(String(text || '').trim());
  if (!m) return NaN;
  const guess = Date.UTC(+m[1], +m[2] - 1, +m[3], +(m[4] || 0), +(m[5] || 0), +(m[6] || 0));
  try {
    const p = zoneParts(guess, tz);
    return guess - (Date.UTC(p.year, p.month - 1, p.day, p.hour, p.minute, p.second) - guess);
  } catch (e) {
    return guess;
  }
}

function olderVersion(a, b) { // true when version a is older than b
  const x = String(a || '0').split('.').map(Number), y = String(b || '0').split('.').map(Number);
  for (let i = 0; i < Math.max(x.length, y.length); i++) {
    const d = (x[i] || 0) - (y[i] || 0);
    if (d) return d < 0;
  }
  return false;
}

function luhn(numText) {
  let sum = 0;
  for (let i = 0; i < numText.length; i++) {
    let d = +numText[numText.length - 1 - i];
    if (i % 2) { d *= 2; if (d > 9) d -= 9; }
    sum += d;
  }
  return sum % 10 === 0;
}

// ---------------------------------------------------------------- state (from data.json)

let S;

function reset() {
  const d = clone(DATA);
  S = {
    server: d.server, region: d.region, fleets: d.fleets, passengers: d.passengers,
    places: d.places.map((p) => Object.assign({ city: d.region.city }, p)),
    drivers: [], bookings: new Map(), receipts: [], nextBookId: d.server.nextBookId, nextRegister: null,
    log: [], requests: [], mail: [], outbox: [], seq: 0, replies: {}
  };
  S.drivers = d.drivers.map((dr) => Object.assign(dr, {
    shiftOver: false, nextRegister: null, message: dr.message || '', position: null, deviceToken: '', ime: '',
    rev: { userInfo: 1, operation: 1 },
    inbox: d.inbox.filter((m) => m.to === 'all' || m.to === dr.userId)
      .map((m) => ({ _id: m._id, title: m.title, content: m.content, createdDate: m.createdDate, read: !!m.read, fleetId: dr.fleetId }))
  }));
  addData(d);
  writeMail();
}

// Reservations and closed receipts, given as in data.json (at reset, or by /control/data).
function addData(d) {
  for (const r of d.reservations || []) {
    const dr = driverByPhone(r.driver);
    const b = newBooking({
      bookId: r.bookId, fleet: fleetOf(dr), passenger: passengerByPhone(r.passenger), pickup: resolveLoc(r.pickup),
      destination: resolveLoc(r.destination), reservation: true, pickUpTime: isoOf(Date.now() + r.pickUpInMinutes * 60000),
      note: r.note, vehicleType: r.vehicleType, bookFrom: r.bookFrom, status: 'confirmed'
    });
    b.driverId = dr.userId;
  }
  for (const r of d.receipts || []) {
    const dr = driverByPhone(r.driver);
    const b = {
      bookId: r.bookId, fleetId: dr.fleetId, bookFrom: r.bookFrom, vehicleType: dr.vehicleType, passenger: passengerByPhone(r.passenger),
      pickup: resolveLoc(r.pickup), destination: resolveLoc(r.destination), createdAt: Date.parse(r.createdTime)
    };
    const meters = r.minutes > 0 ? distanceOf(b.pickup, b.destination) : 0;
    const base = pendingReceipt(fleetOf(dr), b, dr, meters, r.minutes * 60, Date.parse(r.completedTime));
    S.receipts.push(closeReceipt(base, r.paidBy, { tip: r.tipPaid }, dr, Date.parse(r.completedTime)));
  }
}

const fleetById = (id) => S.fleets.find((f) => String(f.fleetId).toLowerCase() === String(id == null ? '' : id).trim().toLowerCase());
const driverByPhone = (phone) => S.drivers.find((d) => samePhone(d.phone, phone));
const driverById = (id) => S.drivers.find((d) => d.userId === id);
const passengerByPhone = (phone) => S.passengers.find((p) => samePhone(p.phone, phone)) || S.passengers[0];
const fleetOf = (dr) => (dr && fleetById(dr.fleetId)) || S.fleets[0];
const plateOf = (dr) => fleetOf(dr).plates.find((p) => p._id === dr.plateId);
const ACTIVE = ['booked', 'arrived', 'engaged', 'droppedOff'];

function vehicleOf(dr) {
  const p = plateOf(dr);
  return p ? { type: p.type, vehicleId: p._id, plateNumber: p.plateNumber } : { type: dr.vehicleType, vehicleId: '', plateNumber: '' };
}
function activeBooking(dr) {
  for (const b of S.bookings.values()) if (b.driverId === dr.userId && ACTIVE.includes(b.status)) return b;
  return null;
}
const opStatus = (dr) => { const b = activeBooking(dr); return b ? b.status : dr.status; };
const unread = (dr) => dr.inbox.filter((m) => !m.read).length;

function shiftOver(dr) {
  if (dr.shiftOver) return true;
  const s = dr.shift || {};
  if (s.full) return false;
  const p = zoneParts(Date.now(), fleetOf(dr).timezone);
  const m = /^(\d{1,2}):(\d{2})\s*-\s*(\d{1,2}):(\d{2})$/.exec(String(s[p.weekday] || '').trim());
  if (!m) return true; // "Off"
  const t = p.hour * 60 + p.minute;
  return t < +m[1] * 60 + +m[2] || t > +m[3] * 60 + +m[4];
}

// ---------------------------------------------------------------- places

const placeAddress = (p) => `${p.streetNumber} ${p.route}, ${p.city}, ${S.region.state} ${p.zip}, USA`;
const placeLoc = (p) => ({ address: placeAddress(p), geo: [p.lng, p.lat], zipCode: p.zip, businessName: p.name });

function nearestPlaces(lat, lng) {
  return S.places.map((p) => ({ p, d: haversine(lat, lng, p.lat, p.lng) })).sort((a, b) => a.d - b.d);
}
function findPlace(q) {
  if (typeof q === 'number') return S.places[q];
  const t = String(q == null ? '' : q).trim().toLowerCase();
  if (!t) return null;
  return S.places.find((p) => p.id.toLowerCase() === t) ||
    S.places.find((p) => p.name.toLowerCase().includes(t) || placeAddress(p).toLowerCase().includes(t)) || null;
}
// A location given to the control API: a place id/name/index, a BookingLocation or {lat, lng}.
function resolveLoc(x, fallback) {
  if (x === undefined || x === null || x === '') return fallback === undefined ? null : fallback;
  if (typeof x === 'object') {
    if (Array.isArray(x.geo) && x.geo.length >= 2) {
      return { address: x.address || '', geo: [Number(x.geo[0]), Number(x.geo[1])], zipCode: x.zipCode || '', businessName: x.businessName || '' };
    }
    if (x.lat != null && x.lng != null) {
      const n = nearestPlaces(+x.lat, +x.lng)[0];
      return { address: x.address || (n ? placeAddress(n.p) : ''), geo: [+x.lng, +x.lat], zipCode: x.zipCode || (n ? n.p.zip : ''), businessName: x.businessName || '' };
    }
    if (x.address) { const p = findPlace(x.address); return p ? placeLoc(p) : { address: x.address, geo: [0, 0], zipCode: x.zipCode || '' }; }
  }
  const p = findPlace(x);
  return p ? placeLoc(p) : (fallback === undefined ? null : fallback);
}
const validGeo = (loc) => loc && Array.isArray(loc.geo) && loc.geo.length >= 2 && isFinite(loc.geo[0]) && isFinite(loc.geo[1]) && (loc.geo[0] || loc.geo[1]);
const distanceOf = (a, b) => (validGeo(a) && validGeo(b) ? haversine(a.geo[1], a.geo[0], b.geo[1], b.geo[0]) : 0);
function isAirportLoc(loc) {
  if (!validGeo(loc)) return false;
  const n = nearestPlaces(loc.geo[1], loc.geo[0])[0];
  return !!n && n.d < 1500 && n.p.types.includes('airport');
}

// ---------------------------------------------------------------- bookings, fares, receipts

function newBooking(o) {
  const fleet = o.fleet || S.fleets[0];
  const psg = o.passenger;
  let bookId = o.bookId != null && o.bookId !== '' ? String(o.bookId) : '';
  if (!bookId) { do bookId = String(S.nextBookId++); while (S.bookings.has(bookId)); }
  const b = {
    bookId, fleetId: fleet.fleetId, status: o.status || 'offered', reservation: !!o.reservation,
    bookFrom: o.bookFrom || 'CC', pickup: o.pickup, destination: o.destination || null,
    pickUpTime: o.pickUpTime || 'Now', note: o.note || '', vehicleType: o.vehicleType || fleet.vehicleTypes[0].name,
    offerInterval: num(o.offerInterval, fleet.offerIntervalMs),
    passenger: psg ? { firstName: psg.firstName, lastName: psg.lastName, phone: psg.phone, avatar: psg.avatar || '', email: psg.email || '', token: psg.token || '' }
      : { firstName: '', lastName: '', phone: '', avatar: '', email: '', token: '' },
    promo: o.promo || null, flight: o.flight || null, createdAt: Date.now(),
    offeredTo: null, offeredAt: 0, driverId: null, engagedAt: 0, cancelPending: false, receipt: null, track: [], chat: [], extra: o.extra || null
  };
  S.bookings.set(bookId, b);
  return b;
}

function bookJson(b) {
  if (b.extra) return Object.assign(clone(b.extra), { bookId: b.bookId, status: b.status });
  const j = {
    bookId: b.bookId, fleetId: b.fleetId, status: b.status, offerInterval: String(b.offerInterval), bookFrom: b.bookFrom,
    reservation: b.reservation,
    request: { pickup: b.pickup, pickUpTime: b.pickUpTime, note: b.note, psgFleetId: b.fleetId, vehicleType: [b.vehicleType] },
    offeredInfo: b.offeredInfo || { estimateValue: 0, distanceValue: 0 },
    psgInfo: { firstName: b.passenger.firstName, lastName: b.passenger.lastName, phone: b.passenger.phone, avatar: b.passenger.avatar }
  };
  if (b.destination) j.request.destination = b.destination;
  if (b.flight) j.request.moreInfo = { flightInfo: b.flight };
  if (b.engagedAt) j.engagedInfo = { duration: Date.now() - b.engagedAt };
  if (b.cancelPending) j.drvCancel = { status: 'pending' };
  return j;
}

function pct(type, value, base) { return !type || type === 'amount' ? Number(value) || 0 : base * (Number(value) || 0) / 100; }

// The receipt shown after drop-off. Field meanings follow the app's Receipt getters: tip and
// taxValue are percents of subTotal, tax/techFee/partnerCommission/promoAmount are amounts.
function pendingReceipt(fleet, b, dr, meters, seconds, at) {
  const f = fleet.fare, ff = fleet.fleetFare;
  const fare = round2(f.base + f.perKm * meters / 1000 + f.perMinute * seconds / 60);
  const rushHour = f.rushHourActive ? ff.rushHourSurcharge : 0;
  const raw = fare + rushHour;
  const subTotal = round2(Math.max(raw, f.minimum));
  const partner = String(b.bookFrom || '').toLowerCase() === 'partner';
  const pc = f.partnerCommission || {};
  const commissionValue = partner ? Number(pc.value) || 0 : 0;
  const promo = b.promo || {};
  const couponValue = num(promo.value, 0), couponType = promo.type || 'amount';
  const tf = f.techFee || {};
  const techFeeValue = tf.active ? Number(tf.value) || 0 : 0;
  const tax = round2(subTotal * f.tax / 100);
  const tipAmount = round2(subTotal * ff.tips / 100);
  const techFee = round2(pct(tf.type, techFeeValue, subTotal));
  const partnerCommission = commissionValue > 0 ? round2(pct(pc.type, commissionValue, subTotal)) : 0;
  const promoAmount = couponValue > 0 ? round2(pct(couponType, couponValue, subTotal)) : 0;
  const psg = b.passenger || {};
  return {
    bookId: b.bookId, fleetId: fleet.fleetId, receiptNumber: 'R' + b.bookId, token: psg.token || '',
    currencySymbol: fleet.currency.symbol, fare, minimum: f.minimum, isMinimum: raw <= f.minimum ? 1 : 0, subTotal,
    total: round2(Math.max(0, subTotal + tax + tipAmount + techFee + partnerCommission - promoAmount)),
    tip: ff.tips, tax, taxValue: f.tax, taxActive: f.tax > 0,
    techFee, techFeeType: tf.type || 'amount', techFeeValue, techFeeActive: !!tf.active,
    commissionType: pc.type || 'amount', commissionValue, partnerCommission,
    airportSurcharge: ff.airportSurcharge, airportActive: isAirportLoc(b.pickup) || isAirportLoc(b.destination),
    heavyTraffic: ff.heavyTrafficSurcharge, heavyTrafficActive: !!f.heavyTrafficActive,
    rushHour, rushHourActive: !!f.rushHourActive, otherFees: 0, otherFeeActive: !!f.otherFeeActive,
    promoCode: promo.code || '', promoAmount, couponType, couponValue,
    bookFrom: b.bookFrom || 'CC', vehicleType: b.vehicleType || dr.vehicleType, platform: 'Android', canceller: '',
    psgEmail: psg.email || '', customerName: psg.firstName || psg.lastName ? `${psg.firstName} ${psg.lastName}`.trim() : '--- ---',
    driverName: `${dr.firstName} ${dr.lastName}`, receiptComment: '',
    pickup: b.pickup ? b.pickup.address : '', destination: b.destination ? b.destination.address : '',
    distanceTour: round2(meters / (fleet.unitDistance === 'mi' ? 1609.344 : 1000)), duration: Math.round(seconds),
    createdTime: isoOf(b.createdAt || at), completedTime: isoOf(at), transactionStatus: 0, paidBy: ''
  };
}

const TRANSACTION = {
  Cash: 1, Credit: 1, Incident: 2, 'Canceled by driver': 3, 'Canceled by passenger': 4, 'Canceled by CC': 5, 'No show': 6, 'Canceled by partner': 7
};

// A closed receipt: amounts actually charged (tip and tax as amounts), as the closed-receipt and
// report screens read them.
function closeReceipt(base, paidBy, paid, dr, at) {
  const r = Object.assign({}, base, { paidBy, transactionStatus: TRANSACTION[paidBy] || 1, completedTime: isoOf(at), driverId: dr.userId });
  if (r.transactionStatus === 1) {
    const p = paid || {};
    for (const k of ['fare', 'subTotal', 'tax', 'techFee', 'partnerCommission', 'promoAmount', 'heavyTraffic', 'airportSurcharge', 'otherFees', 'rushHour']) {
      r[k] = round2(num(p[k], r[k]));
    }
    if (p.heavyTraffic == null) r.heavyTraffic = 0;
    if (p.airportSurcharge == null) r.airportSurcharge = 0;
    r.tip = round2(num(p.tip, 0));
    r.isMinimum = num(p.isMinimum, r.isMinimum);
    const computed = r.subTotal + r.tax + r.tip + r.techFee + r.partnerCommission - r.promoAmount;
    r.total = round2(num(p.total, Math.max(0, computed)));
  } else {
    for (const k of ['fare', 'subTotal', 'tax', 'tip', 'techFee', 'partnerCommission', 'promoAmount', 'heavyTraffic', 'airportSurcharge', 'otherFees', 'rushHour', 'total']) r[k] = 0;
    if (/^Canceled/.test(paidBy)) r.canceller = paidBy.replace('Canceled by ', '');
  }
  return r;
}

function finishBooking(b, status, paidBy, paid, dr) {
  const at = Date.now();
  b.status = status;
  b.cancelPending = false;
  if (!dr) return null;
  const fleet = fleetOf(dr);
  const base = b.receipt || pendingReceipt(fleet, b, dr, distanceOf(b.pickup, b.destination), b.engagedAt ? (at - b.engagedAt) / 1000 : 0, at);
  const r = closeReceipt(base, paidBy, paid, dr, at);
  S.receipts.push(r);
  b.receipt = r;
  return r;
}

function offerInfo(b, dr) {
  const from = dr && dr.position ? { geo: [dr.position.lng, dr.position.lat] } : null;
  const meters = from ? distanceOf(from, b.pickup) : distanceOf(b.pickup, b.destination);
  const speed = (fleetById(b.fleetId) || S.fleets[0]).fare.speedKmh / 3.6;
  return { estimateValue: Math.round(meters / speed), distanceValue: meters };
}

// ---------------------------------------------------------------- reply builders

const userJson = (dr) => ({
  userId: dr.userId, firstName: dr.firstName, lastName: dr.lastName, phone: dr.phone, email: dr.email,
  avatar: dr.avatar || '', fleetId: dr.fleetId, deviceToken: dr.deviceToken || '', agreement: !!dr.agreement
});
function rvsJson(dr) {
  const f = fleetOf(dr), r = f.revisions;
  return {
    userInfo: dr.rev.userInfo, operation: dr.rev.operation, inbox: unread(dr), maskedPhoneNumber: r.maskedPhoneNumber,
    fleetInfo: [{ fleetId: f.fleetId, fleetInfo: r.fleetInfo, fareNormal: r.fareNormal, fareFlat: r.fareFlat, fareLocation: r.fareLocation, fleetFare: r.fleetFare, vehicleType: r.vehicleType }]
  };
}
const fleetInfoJson = (f) => ({
  fleetId: f.fleetId, name: f.name, unitDistance: f.unitDistance, phone: f.phone, licensePlate: !!f.licensePlate,
  currency: { symbol: f.currency.symbol, iso: f.currency.iso }, paymentClearanceHouses: clone(f.paymentMethods),
  driverAppAlert: f.driverAppAlert, carHailing: !!f.carHailing
});
// register: status is the current booking's status when there is one (the app copies it onto the
// booking); getDriverInfo (full): status is the driver's own "bookIn" / "bookOff".
function operationJson(dr, full) {
  const b = activeBooking(dr);
  const o = { status: b && !full ? b.status : dr.status, vehicle: vehicleOf(dr), currentBook: b ? bookJson(b) : {} };
  if (full) Object.assign(o, { shift: clone(dr.shift), liked: dr.liked, disLiked: dr.disLiked, timezone: fleetOf(dr).timezone });
  return o;
}
const driverInfoJson = (dr) => ({
  operation: operationJson(dr, true), fleetInfo: fleetInfoJson(fleetOf(dr)), fleetFare: clone(fleetOf(dr).fleetFare),
  userInfo: userJson(dr), maskedPhoneNumber: clone(fleetOf(dr).maskedPhoneNumbers)
});

function reportRow(r) {
  const o = {};
  for (const k of ['bookId', 'createdTime', 'completedTime', 'paidBy', 'currencySymbol', 'fare', 'total', 'partnerCommission', 'subTotal',
    'airportSurcharge', 'rushHour', 'heavyTraffic', 'tip', 'tax', 'techFee', 'otherFees', 'promoAmount', 'techFeeActive', 'distanceTour']) o[k] = r[k];
  return o;
}
const REPORT_FILTER = [
  () => true, (r) => r.paidBy === 'Credit', (r) => r.paidBy === 'Cash', (r) => /^Canceled/.test(r.paidBy),
  (r) => r.paidBy === 'No show', (r) => r.paidBy === 'Incident'
];
function reportRows(dr, p) {
  let tz = String(p.timezone || 'UTC');
  for (let i = 0; i < 2; i++) { try { tz = decodeURIComponent(tz); } catch (e) { break; } }
  const from = zonedToMs(p.startDate, tz), to = zonedToMs(p.endDate, tz);
  const filter = REPORT_FILTER[num(p.paymentType, 0)] || REPORT_FILTER[0];
  return S.receipts.filter((r) => r.driverId === dr.userId && filter(r))
    .filter((r) => { const t = Date.parse(r.completedTime); return (isNaN(from) || t >= from) && (isNaN(to) || t <= to + 59999); })
    .sort((a, b) => Date.parse(a.completedTime) - Date.parse(b.completedTime));
}
function reportTotal(rows, fleet) {
  const sum = (k) => round2(rows.reduce((s, r) => s + (Number(r[k]) || 0), 0));
  const f = fleet.fare;
  const t = {};
  for (const k of ['subTotal', 'total', 'techFee', 'partnerCommission', 'promoAmount', 'airportSurcharge', 'otherFees', 'fare', 'distanceTour', 'tip', 'heavyTraffic', 'tax', 'rushHour']) t[k] = sum(k);
  const deductions = round2(t.techFee + t.partnerCommission);
  return {
    totalReceipts: String(rows.length), subTotal: t.subTotal.toFixed(2), total: t.total.toFixed(2), comm: t.partnerCommission.toFixed(2),
    techFee: t.techFee.toFixed(2), deductions: deductions.toFixed(2), partnerCommission: t.partnerCommission.toFixed(2),
    promoAmount: t.promoAmount.toFixed(2), airportSurcharge: t.airportSurcharge.toFixed(2), otherFees: t.otherFees.toFixed(2),
    fare: t.fare.toFixed(2), distanceTour: t.distanceTour.toFixed(2), tip: t.tip.toFixed(2), heavyTraffic: t.heavyTraffic.toFixed(2),
    totalFare: t.fare.toFixed(2), tax: t.tax.toFixed(2), netEarning: round2(t.total - deductions).toFixed(2), rushHour: t.rushHour.toFixed(2),
    techFeeActive: String(!!(f.techFee && f.techFee.active)), taxActive: f.tax > 0, airportActive: true, otherFeeActive: !!f.otherFeeActive,
    rushHourActive: !!f.rushHourActive, heavyTrafficActive: !!f.heavyTrafficActive
  };
}

// ---------------------------------------------------------------- Socket.IO dispatch events

// Requests that expect no reply under their own name (the app sends them "without on").
const MODE1 = new Set(['chat', 'cancel', 'complete', 'ack', 'f1', 'busy', 'rqJob']);

let io;
function allSockets() {
  const ns = io.of('/');
  return ns.sockets instanceof Map ? [...ns.sockets.values()] : Object.values(ns.sockets);
}
const socketsOf = (dr) => allSockets().filter((s) => s.driverId === dr.userId);
const registeredDrivers = () => [...new Set(allSockets().map((s) => s.driverId).filter(Boolean))].map(driverById).filter(Boolean);
function pushTo(dr, event, data, delay) {
  setTimeout(() => { for (const s of socketsOf(dr)) s.emit(event, data); }, delay || 0);
}

function mine(ctx, bookId) {
  const b = S.bookings.get(asText(bookId));
  return b && ctx.dr && b.driverId === ctx.dr.userId ? b : null;
}

const HANDLERS = {
  register(ctx, payload) {
    const p = asObject(payload);
    const dr = driverByPhone(p.phone);
    const fleet = fleetById(p.fleetId);
    let forced = null;
    if (dr && dr.nextRegister) { forced = dr.nextRegister; if (!forced.sticky) dr.nextRegister = null; }
    else if (S.nextRegister) { forced = S.nextRegister; if (!forced.sticky) S.nextRegister = null; }
    if (forced && Number(forced.returnCode) !== 1) {
      const r = { returnCode: Number(forced.returnCode) };
      if (forced.msg != null || r.returnCode === 10) r.msg = forced.msg || 'Your account needs attention. Please call the fleet.';
      return r;
    }
    if (S.server.maintenance) return { returnCode: 6 };
    if (p.rv && olderVersion(p.rv, S.server.minRev)) return { returnCode: 7 };
    if (!fleet || !dr || dr.fleetId !== fleet.fleetId) return { returnCode: 2 };
    if (!dr.active) return { returnCode: 8 };
    if (!dr.inOperation) return { returnCode: 4 };
    if (dr.message) return { returnCode: 10, msg: dr.message };
    if (fleet.passwordRequired) {
      if (!p.password) return { returnCode: 11 };
      if (String(p.password) !== String(dr.password)) return { returnCode: 9 };
    }
    for (const s of socketsOf(dr)) {
      if (s !== ctx.socket && s.ime && p.ime && s.ime !== p.ime) { s.emit('duplicatedAccount', {}); s.driverId = null; }
    }
    ctx.socket.driverId = dr.userId;
    ctx.socket.ime = p.ime || '';
    dr.deviceToken = p.deviceToken || dr.deviceToken;
    dr.ime = p.ime || dr.ime;
    return {
      returnCode: 1, info: userJson(dr), rvsSetting: rvsJson(dr), currentRev: S.server.currentRev, imagesUrl: S.server.imagesUrl,
      loginPw: { driver: !!fleet.passwordRequired }, operation: operationJson(dr, false)
    };
  },

  getDriverInfo(ctx, payload) {
    const dr = ctx.dr || driverById(asObject(payload).userId);
    return dr ? driverInfoJson(dr) : { returnCode: 2 };
  },

  getPlateByType(ctx, payload) {
    const dr = ctx.dr;
    const fleet = fleetOf(dr);
    const type = (asText(payload) || (dr ? vehicleOf(dr).type : '')).toLowerCase();
    const taken = new Set(S.drivers.filter((d) => d !== dr && d.plateId).map((d) => d.plateId));
    return fleet.plates.filter((p) => p.type.toLowerCase() === type && !taken.has(p._id)).map((p) => ({
      _id: p._id, plateNumber: p.plateNumber, isDefault: !!dr && dr.plateId === p._id,
      type: { name: p.type, icon: (fleet.vehicleTypes.find((t) => t.name === p.type) || {}).icon || '' }
    }));
  },

  setPlate(ctx, payload) {
    const dr = ctx.dr;
    if (!dr) return false;
    const id = asText(payload);
    const plate = fleetOf(dr).plates.find((p) => p._id === id);
    if (!plate || S.drivers.some((d) => d !== dr && d.plateId === id)) return false;
    dr.plateId = id;
    dr.vehicleType = plate.type;
    dr.rev.operation++;
    return true;
  },

  bookIn(ctx) {
    const dr = ctx.dr;
    if (!dr) return 0;
    if (shiftOver(dr)) return 2;
    dr.status = 'bookIn';
    dr.rev.operation++;
    return 1;
  },

  bookOff(ctx) {
    const dr = ctx.dr;
    if (!dr) return 0;
    dr.status = 'bookOff';
    dr.rev.operation++;
    return 1;
  },

  getMyTrips(ctx, payload) {
    const dr = ctx.dr;
    if (!dr) return [];
    const p = asObject(payload);
    const limit = Math.max(1, num(p.limit, 20)), skip = Math.max(0, num(p.skip, 0));
    const order = (b) => (ACTIVE.includes(b.status) ? 0 : 1);
    const when = (b) => (b.pickUpTime === 'Now' ? b.createdAt : Date.parse(b.pickUpTime) || b.createdAt);
    return [...S.bookings.values()].filter((b) => b.driverId === dr.userId && (ACTIVE.includes(b.status) || b.status === 'confirmed'))
      .sort((a, b) => order(a) - order(b) || when(a) - when(b)).slice(skip, skip + limit).map(bookJson);
  },

  f1(ctx, payload) {
    const dr = ctx.dr;
    if (!dr || !Array.isArray(payload) || payload.length < 2) return;
    const lat = Number(payload[0]), lng = Number(payload[1]);
    if (!isFinite(lat) || !isFinite(lng)) return;
    dr.position = { lat, lng, at: nowIso() };
    const b = payload[2] != null ? mine(ctx, payload[2]) : null;
    if (b) b.track.push([lat, lng]);
  },

  logout(ctx) {
    if (ctx.dr) { ctx.dr.status = 'bookOff'; ctx.dr.rev.operation++; }
    ctx.socket.driverId = null;
    return { returnCode: 200 };
  },

  agreement(ctx) {
    if (!ctx.dr) return { returnCode: 401 };
    ctx.dr.agreement = true;
    ctx.dr.rev.userInfo++;
    return { returnCode: 200 };
  },

  accept(ctx, payload) {
    const b = S.bookings.get(asText(payload));
    const dr = ctx.dr;
    if (!b || !dr || ['canceled', 'completed', 'denied'].includes(b.status)) return 2;
    if (b.driverId && b.driverId !== dr.userId) return 2;
    if (b.status !== 'offered' || (b.offeredTo && b.offeredTo !== dr.userId)) return b.driverId === dr.userId ? 1 : 2;
    if (Date.now() > b.offeredAt + b.offerInterval + 2000) { b.status = 'pending'; return 3; }
    b.status = 'booked';
    b.driverId = dr.userId;
    return 1;
  },

  acceptPre(ctx, payload) {
    const b = S.bookings.get(asText(payload));
    const dr = ctx.dr;
    if (!b || !dr || ['canceled', 'completed', 'denied'].includes(b.status)) return { code: 4 };
    if (b.driverId && b.driverId !== dr.userId) return { code: 2 };
    if (b.status === 'offered' && Date.now() > b.offeredAt + b.offerInterval + 2000) { b.status = 'pending'; return { code: 3 }; }
    b.driverId = dr.userId;
    b.status = 'confirmed';
    const fleet = fleetById(b.fleetId) || S.fleets[0];
    const at = b.pickUpTime === 'Now' ? Date.now() : Date.parse(b.pickUpTime);
    return { code: 1, start: !(at > Date.now() + fleet.startTripWithinMinutes * 60000) };
  },

  deny(ctx, payload) {
    const b = S.bookings.get(asText(payload));
    if (!b || b.status !== 'offered') return 0;
    b.status = 'denied';
    b.offeredTo = null;
    return 1;
  },

  startTrip(ctx, payload) {
    const b = mine(ctx, payload);
    if (!b || !['confirmed', 'booked', 'offered'].includes(b.status)) return { code: 0 };
    const other = activeBooking(ctx.dr);
    if (other && other !== b) return { code: 2 };
    if (b.status === 'confirmed' && ctx.dr.status === 'bookOff') return { code: 3 };
    b.status = 'booked';
    return { code: 1 };
  },

  arrive(ctx, payload) {
    const b = mine(ctx, payload);
    if (!b || !['booked', 'arrived'].includes(b.status)) return 0;
    b.status = 'arrived';
    return 1;
  },

  pickup(ctx, payload) {
    const b = mine(ctx, payload);
    if (!b || !['booked', 'arrived', 'engaged'].includes(b.status)) return 0;
    if (b.status !== 'engaged') { b.status = 'engaged'; b.engagedAt = Date.now(); }
    return 1;
  },

  noShow(ctx, payload) {
    const b = mine(ctx, payload);
    if (!ctx.dr) return { code: 0, onShift: false };
    if (!b || !['booked', 'arrived'].includes(b.status)) return { code: 0, onShift: !shiftOver(ctx.dr) };
    finishBooking(b, 'noShow', 'No show', null, ctx.dr);
    return { code: 1, onShift: !shiftOver(ctx.dr) };
  },

  cancel(ctx, payload) {
    const p = asObject(payload);
    const dr = ctx.dr;
    if (!dr) return;
    const b = mine(ctx, p.bookId || payload);
    let code = 3;
    if (b && ['booked', 'arrived'].includes(b.status)) { b.cancelPending = true; code = 1; } // dispatcher decides: cancel or continue
    else if (b && b.status === 'confirmed') { b.status = 'pending'; b.driverId = null; code = 2; }
    pushTo(dr, 'cancelResult', { code, bookId: String(p.bookId || asText(payload)), onShift: !shiftOver(dr) }, 100);
  },

  chat(ctx, payload) {
    const p = asObject(payload);
    const b = S.bookings.get(String(p.bookId || ''));
    if (!b || !ctx.dr) return; // unknown booking: no ack, the app marks the message failed
    b.chat.push({ from: 'driver', id: p.id, body: p.body, at: nowIso() });
    pushTo(ctx.dr, 'ack', { id: String(p.id) }, 100);
  },

  ack() { /* delivery receipts from the app; kept in the log */ },
  busy(ctx, payload) {
    const b = S.bookings.get(asText(payload));
    if (b && b.status === 'offered') { b.status = 'pending'; b.offeredTo = null; }
  },
  rqJob(ctx, payload) {
    const b = S.bookings.get(asText(payload));
    if (b) b.received = true;
  },

  drop(ctx, payload) {
    const p = asObject(payload);
    const b = mine(ctx, p.bookId);
    if (!b) return { returnCode: '404' };
    if (!['booked', 'arrived', 'engaged', 'droppedOff'].includes(b.status)) return { returnCode: '409' };
    const dest = resolveLoc({ address: p.address, geo: p.geo, zipCode: p.zipCode, businessName: p.businessName }, b.destination);
    if (dest) b.destination = dest;
    const at = Date.now();
    const tracked = num(p.distanceTour, 0);
    const meters = tracked > 0 ? tracked : distanceOf(b.pickup, b.destination);
    const timeValue = num(p.timeValue, 0);
    const seconds = timeValue > 0 ? timeValue : (b.engagedAt ? (at - b.engagedAt) / 1000 : meters / (fleetOf(ctx.dr).fare.speedKmh / 3.6));
    b.status = 'droppedOff';
    b.droppedAt = at;
    b.receipt = pendingReceipt(fleetOf(ctx.dr), b, ctx.dr, meters, seconds, at);
    return { returnCode: '200', response: b.receipt };
  },

  updateBDestination(ctx, payload) {
    const dr = ctx.dr;
    const b = dr && activeBooking(dr);
    if (!b) return { returnCode: 404 };
    const loc = resolveLoc(asObject(payload), null);
    if (!loc) return { returnCode: 406 };
    b.destination = loc;
    return { returnCode: 200 };
  },

  getMaskedPhoneNumber(ctx, payload) {
    const f = fleetById(asText(payload)) || (ctx.dr ? fleetOf(ctx.dr) : null);
    return f ? clone(f.maskedPhoneNumbers) : [];
  },

  getIconOnMap(ctx, payload) {
    const p = asObject(payload);
    const f = fleetById(p.fleetId);
    const t = f && f.vehicleTypes.find((v) => v.name.toLowerCase() === String(p.vehicleType || '').toLowerCase());
    return t ? t.icon : '';
  },

  cabHailing(ctx, payload) {
    const dr = ctx.dr;
    if (!dr) return { code: 0 };
    const fleet = fleetOf(dr);
    if (dr.status !== 'bookIn') return { code: 2 };
    if (!fleet.carHailing) return { code: -1 };
    if (activeBooking(dr)) return { code: 3 };
    const p = asObject(payload);
    const pickup = resolveLoc(p.pickup || {}, null);
    if (!validGeo(pickup)) return { code: 0 };
    const b = newBooking({ fleet, pickup, bookFrom: 'Car-hailing', status: 'engaged', vehicleType: vehicleOf(dr).type, passenger: null });
    b.driverId = dr.userId;
    b.engagedAt = Date.now();
    return { code: 1, bookId: b.bookId };
  },

  ticketDetail(ctx, payload) {
    const dr = ctx.dr;
    if (!dr) return { returnCode: '404' };
    const id = asText(payload);
    const b = (id && mine(ctx, id)) || activeBooking(dr);
    const r = (b && b.receipt) || S.receipts.find((x) => x.bookId === id && x.driverId === dr.userId);
    return r ? { returnCode: '200', response: r } : { returnCode: '404' };
  },

  listTicketsByUserAndStatus(ctx, payload) {
    const dr = ctx.dr;
    if (!dr) return { returnCode: 401, response: [] };
    const p = asObject(payload);
    const status = num(p.status, 0), start = Math.max(0, num(p.start, 0)), n = Math.max(1, num(p.num, 20));
    const list = S.receipts.filter((r) => r.driverId === dr.userId && (!status || r.transactionStatus === status))
      .sort((a, b) => Date.parse(b.completedTime) - Date.parse(a.completedTime));
    return { returnCode: 200, response: list.slice(start, start + n), total: list.length };
  },

  complete(ctx, payload) {
    const dr = ctx.dr;
    if (!dr) return;
    const p = asObject(payload);
    const b = mine(ctx, p.bookId);
    const reply = (code) => pushTo(dr, 'completeResult', { returnCode: code, response: { onShift: !shiftOver(dr) } }, 150);
    if (!b || b.status !== 'droppedOff' || !b.receipt) return reply(404);
    const type = num(p.paymentType, 0);
    const code = type === 0 ? 200 : type === 1 ? (b.receipt.token ? charge() : 418) : cardCheck(fleetOf(dr), p);
    if (code !== 200) return reply(code);
    finishBooking(b, 'completed', type === 0 ? 'Cash' : 'Credit', p, dr);
    if (shiftOver(dr)) dr.status = 'bookOff';
    reply(200);
  },

  isShowZipCode(ctx) { return !!fleetOf(ctx.dr).showZipCode; },

  getBraintreeClientToken(ctx) {
    const dr = ctx.dr;
    if (!dr) return { returnCode: 401 };
    const token = { version: 1, merchantId: dr.fleetId, customerId: dr.userId, issuedAt: nowIso(),
      authorizationFingerprint: crypto.createHash('sha256').update(dr.userId + ':' + Date.now()).digest('hex') };
    return { returnCode: 200, response: { clientToken: Buffer.from(JSON.stringify(token)).toString('base64') } };
  },

  sendMailApp(ctx, payload) {
    const dr = ctx.dr;
    const p = asObject(payload);
    const email = String(p.email || '').trim();
    if (!/^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(email)) return { returnCode: '406' };
    const type = num(p.type, 0);
    let subject, body;
    if (type === 1) {
      const f = dr ? fleetOf(dr) : S.fleets[0];
      subject = `${f.name} driver agreement`;
      body = `Driver agreement of ${f.name}${dr ? ` for ${dr.firstName} ${dr.lastName}` : ''}.`;
    } else if (type === 2) {
      const id = String(p.bookId || '');
      const b = S.bookings.get(id);
      const r = S.receipts.find((x) => x.bookId === id) || (b && b.receipt);
      if (!r) return { returnCode: '404' };
      subject = `Receipt for booking ${id}`;
      body = `Booking ${id}: ${r.pickup} -> ${r.destination}. Fare ${r.currencySymbol}${r.fare}, total ${r.currencySymbol}${r.total}, paid by ${r.paidBy || 'pending'}.`;
    } else if (type === 3) {
      if (!dr) return { returnCode: '401' };
      const rows = reportRows(dr, p);
      if (!rows.length) return { returnCode: '405' };
      const t = reportTotal(rows, fleetOf(dr));
      subject = `Report ${p.startDate} - ${p.endDate}`;
      body = `${t.totalReceipts} receipts, total ${t.total}.\n` + rows.map((r) => `${r.bookId} ${r.completedTime} ${r.paidBy} ${r.total}`).join('\n');
    } else {
      return { returnCode: '400' };
    }
    S.outbox.push({ type, to: email, subject, body, at: nowIso() });
    return { returnCode: '200' };
  },

  reportReceiptPagination(ctx, payload) {
    const dr = ctx.dr;
    if (!dr) return { returnCode: 401 };
    const p = asObject(payload);
    const rows = reportRows(dr, p);
    if (!rows.length) return { returnCode: 405 };
    const start = Math.max(0, num(p.start, 0)), n = Math.max(1, num(p.num, 20));
    return { returnCode: 200, response: { ticket: rows.slice(start, start + n).map(reportRow), total: reportTotal(rows, fleetOf(dr)) } };
  },

  editProfile(ctx, payload) {
    const dr = ctx.dr;
    if (!dr) return { returnCode: 401 };
    const bytes = Buffer.from(String(asObject(payload).dataObjEncode || '').replace(/\s/g, ''), 'base64');
    const ext = bytes.slice(0, 4).equals(Buffer.from([0x89, 0x50, 0x4e, 0x47])) ? 'png'
      : bytes.slice(0, 3).equals(Buffer.from([0xff, 0xd8, 0xff])) ? 'jpg' : '';
    if (!ext) return { returnCode: 406 };
    fs.mkdirSync(path.join(RUN, 'avatars'), { recursive: true });
    const file = `${dr.userId}-${++S.seq}.${ext}`;
    fs.writeFileSync(path.join(RUN, 'avatars', file), bytes);
    dr.avatar = 'avatars/' + file;
    dr.rev.userInfo++;
    return { returnCode: 200, response: { avatar: dr.avatar } };
  },

  changePassword(ctx, payload) {
    const dr = ctx.dr;
    const p = asObject(payload);
    if (!dr) return { code: '0' };
    if (String(p.oldPw) !== String(dr.password)) return { code: '2' };
    if (!p.newPw || String(p.newPw).length < 4) return { code: '3' };
    if (String(p.newPw) === String(p.oldPw)) return { code: '4' };
    dr.password = String(p.newPw);
    dr.rev.userInfo++;
    return { code: '1' };
  },

  getListInbox(ctx, payload) {
    const dr = ctx.dr;
    if (!dr) return { returnCode: 401, response: [] };
    const p = asObject(payload);
    const start = Math.max(0, num(p.start, 0)), count = num(p.end, 20) > 0 ? num(p.end, 20) : 20;
    const list = [...dr.inbox].sort((a, b) => Date.parse(b.createdDate) - Date.parse(a.createdDate));
    return { returnCode: 200, response: list.slice(start, start + count) };
  },

  readInbox(ctx, payload) {
    const m = ctx.dr && ctx.dr.inbox.find((x) => x._id === String(asObject(payload).id));
    if (!m) return { returnCode: 404 };
    m.read = true;
    return { returnCode: 200, response: { id: m._id, read: true, unread: unread(ctx.dr) } };
  },

  deleteListInbox(ctx, payload) {
    const dr = ctx.dr;
    if (!dr) return { returnCode: 401 };
    const ids = new Set((asObject(payload).listInbox || []).map(String));
    const before = dr.inbox.length;
    dr.inbox = dr.inbox.filter((m) => !ids.has(m._id));
    return { returnCode: 200, response: { deleted: before - dr.inbox.length, unread: unread(dr) } };
  }
};

// Card payments: the card data is checked (Luhn, expiry, CVV, postal code, test numbers); a card
// that passes is charged only once a test has accepted card payments (/control/cards), else 418.
const charge = () => (S.cardsAccepted ? 200 : 418);
function cardCheck(fleet, p) {
  if (p.payment_method_nonce) return /declin|fail/i.test(String(p.payment_method_nonce)) ? 418 : charge();
  const card = digits(p.cardNumber);
  if (card.length < 12 || card.length > 19 || !luhn(card)) return 421;
  const m = /^\s*(\d{1,2})\s*\/\s*(\d{2}|\d{4})\s*$/.exec(String(p.expiredDate || ''));
  if (!m || +m[1] < 1 || +m[1] > 12) return 422;
  const year = m[2].length === 2 ? 2000 + +m[2] : +m[2];
  if (Date.UTC(year, +m[1], 1) <= Date.now()) return 422;
  if (!/^\d{3,4}$/.test(String(p.cvv || ''))) return 432;
  if (fleet.showZipCode && p.postalCode !== undefined && !/^[A-Za-z0-9][A-Za-z0-9 -]{1,9}$/.test(String(p.postalCode).trim())) return 429;
  return (fleet.cardDeclines && fleet.cardDeclines[card]) || charge();
}

function truncate(v) {
  if (typeof v === 'string') return v.length > 4096 ? v.slice(0, 256) + `...(${v.length} chars)` : v;
  if (Array.isArray(v)) return v.map(truncate);
  if (v && typeof v === 'object') { const o = {}; for (const k of Object.keys(v)) o[k] = truncate(v[k]); return o; }
  return v;
}

function onSocketEvent(socket, args) {
  const list = [...args];
  const event = String(list.shift());
  const ack = typeof list[list.length - 1] === 'function' ? list.pop() : null;
  const payload = list[0];
  let dr = socket.driverId ? driverById(socket.driverId) : null;
  if (!dr && event !== 'register') { const id = asObject(payload).userId; if (id) dr = driverById(id) || null; }
  S.log.push({ event, payload: truncate(payload === undefined ? null : payload), at: nowIso(), phone: dr ? dr.phone : null, tls: !!socket.request.connection.encrypted });
  const h = HANDLERS[event];
  const rule = S.replies[event] || {};
  if (rule.fail) delete S.replies[event];
  let reply;
  try {
    reply = rule.fail ? { returnCode: rule.fail } : h ? h({ socket, dr }, payload) : undefined;
  } catch (e) {
    console.error(`[dispatch] ${event} failed:`, e);
  }
  if (reply && rule.drop) for (const k of rule.drop) delete reply[k];
  if (rule.withhold) reply = undefined;
  console.log(`[dispatch] <- ${event}${dr ? ' (' + dr.phone + ')' : ''}${reply !== undefined && !MODE1.has(event) ? ' -> ' + JSON.stringify(truncate(reply)).slice(0, 160) : ''}`);
  if (reply !== undefined && !MODE1.has(event)) socket.emit(event, reply);
  if (ack) ack({ event, returnCode: h ? 200 : 404 });
}

// ---------------------------------------------------------------- control pushes

function bookingFor(data, drivers) {
  const info = data.info || {};
  const id = data.bookId || info.bookId || (info.ticket && info.ticket.bookId);
  if (id != null) return S.bookings.get(String(id)) || null;
  for (const dr of drivers) { const b = activeBooking(dr); if (b) return b; }
  const all = [...S.bookings.values()].filter((b) => !drivers.length || drivers.some((d) => b.driverId === d.userId || b.offeredTo === d.userId || !b.offeredTo));
  return all.length ? all[all.length - 1] : null;
}

function buildOffer(event, data, drivers) {
  const dr = drivers.length === 1 ? drivers[0] : null;
  const fleet = (dr && fleetOf(dr)) || fleetById(data.fleetId) || S.fleets[0];
  let b;
  if (data.request) { // a whole Book given: keep it as sent
    b = newBooking({ bookId: data.bookId, fleet, pickup: data.request.pickup, destination: data.request.destination, reservation: !!data.reservation,
      pickUpTime: data.request.pickUpTime, offerInterval: data.offerInterval, extra: data });
    if (data.psgInfo) Object.assign(b.passenger, data.psgInfo);
  } else {
    const near = dr && dr.position ? nearestPlaces(dr.position.lat, dr.position.lng)[0].p : S.places[0];
    const pickup = resolveLoc(data.pickup, placeLoc(near));
    const pIdx = S.places.findIndex((p) => placeLoc(p).address === pickup.address);
    const destination = data.destination === null ? null : resolveLoc(data.destination, placeLoc(S.places[(pIdx + 2) % S.places.length]));
    const reservation = event === 'rqJobPre' || !!data.reservation;
    const pickUpTime = data.pickUpTime || (reservation ? isoOf(Date.now() + num(data.pickUpInMinutes, 120) * 60000) : 'Now');
    b = newBooking({
      bookId: data.bookId, fleet, passenger: passengerByPhone(data.passenger), pickup, destination, reservation, pickUpTime,
      note: data.note, vehicleType: data.vehicleType || (dr ? vehicleOf(dr).type : undefined), bookFrom: data.bookFrom,
      offerInterval: data.offerInterval, promo: data.promo, flight: data.flight
    });
  }
  b.status = 'offered';
  b.offeredTo = dr ? dr.userId : null;
  b.offeredAt = Date.now();
  b.offeredInfo = offerInfo(b, dr);
  return bookJson(b);
}

function preparePush(event, raw, drivers) {
  const data = raw === undefined || raw === null ? {} : (typeof raw === 'object' ? clone(raw) : raw);
  if (typeof data !== 'object') return data;
  const stamp = (b) => `${event}-${b ? b.bookId : 'x'}-${Date.now()}`;
  switch (event) {
    case 'rqJob':
    case 'rqJobPre':
      return buildOffer(event, data, drivers);
    case 'cancel': {
      const info = Object.assign({}, data.info || {}, data.info ? {} : { bookId: data.bookId, canceller: data.canceller });
      const b = bookingFor({ bookId: info.bookId }, drivers);
      info.bookId = String(info.bookId || (b ? b.bookId : ''));
      info.canceller = info.canceller || 'Passenger';
      if (b && !['completed', 'canceled'].includes(b.status)) {
        const dr = b.driverId && driverById(b.driverId);
        const paidBy = info.canceller === 'CC' ? 'Canceled by CC' : info.canceller === 'Partner' ? 'Canceled by partner' : 'Canceled by passenger';
        finishBooking(b, 'canceled', paidBy, null, dr);
      }
      return { id: data.id || stamp(b), info };
    }
    case 'accepted': {
      const b = bookingFor(data, drivers);
      if (b && !b.driverId) { b.status = 'booked'; b.driverId = 'another-driver'; }
      return { id: data.id || stamp(b), bookId: String(data.bookId || (b ? b.bookId : '')) };
    }
    case 'incident': {
      const info = data.info || { bookId: data.bookId };
      const b = bookingFor({ bookId: info.bookId }, drivers);
      info.bookId = String(info.bookId || (b ? b.bookId : ''));
      if (b && b.driverId) finishBooking(b, 'incident', 'Incident', null, driverById(b.driverId));
      return { id: data.id || stamp(b), info };
    }
    case 'continue': {
      const b = bookingFor(data, drivers);
      if (b) b.cancelPending = false;
      return { id: data.id || stamp(b), bookId: String(data.bookId || (b ? b.bookId : '')), status: data.status || (b ? b.status : 'booked') };
    }
    case 'complete': {
      const info = data.info || {};
      const b = bookingFor({ bookId: data.bookId || (info.ticket && info.ticket.bookId) }, drivers);
      const dr = b && b.driverId && driverById(b.driverId);
      const type = (info.payment && info.payment.type) || data.paymentType || 'credit';
      let r = b && b.receipt;
      if (b && dr && b.status !== 'completed') r = finishBooking(b, 'completed', type === 'cash' ? 'Cash' : 'Credit', r ? { tip: r.subTotal * r.tip / 100, total: r.total } : null, dr);
      const ticket = Object.assign({ bookId: b ? b.bookId : String(data.bookId || ''), currencySymbol: r ? r.currencySymbol : S.fleets[0].currency.symbol,
        total: r ? r.total : 0, psgEmail: r ? r.psgEmail : '' }, info.ticket || {});
      const onShift = info.onShift !== undefined ? info.onShift : !(dr && shiftOver(dr));
      return { id: data.id || stamp(b), info: Object.assign({}, info, { ticket, payment: Object.assign({ type }, info.payment || {}), onShift }) };
    }
    case 'chat': {
      const b = bookingFor(data, drivers);
      const bookId = String(data.bookId || (b ? b.bookId : ''));
      if (b) b.chat.push({ from: 'passenger', body: data.body, at: nowIso() });
      return { bookId, body: String(data.body == null ? '' : data.body), id: data.id || `chat-${bookId}-${Date.now()}` };
    }
    case 'updateDestinationPsg': {
      const b = bookingFor(data, drivers);
      const destination = resolveLoc(data.destination, b ? b.destination : null) || {};
      if (b) b.destination = destination;
      return { destination };
    }
    case 'editBooking': {
      const info = data.info || { bookId: data.bookId, dt: { request: {} } };
      const b = bookingFor({ bookId: info.bookId }, drivers);
      info.bookId = String(info.bookId || (b ? b.bookId : ''));
      const req = (info.dt = info.dt || {}).request = (info.dt.request || {});
      for (const k of ['destination', 'pickup']) {
        if (data[k] !== undefined) req[k] = resolveLoc(data[k], null);
        else if (req[k]) req[k] = resolveLoc(req[k], req[k]);
      }
      for (const k of ['note', 'pickUpTime', 'vehicleTypeRequest']) if (data[k] !== undefined) req[k] = data[k];
      if (b) {
        if (req.destination) b.destination = req.destination;
        if (req.pickup) b.pickup = req.pickup;
        if (req.note !== undefined) b.note = req.note;
        if (req.pickUpTime) b.pickUpTime = req.pickUpTime;
        if (req.vehicleTypeRequest) b.vehicleType = req.vehicleTypeRequest;
      }
      return { id: data.id || stamp(b), info };
    }
    case 'rating': {
      const like = data.like !== undefined ? !!data.like : true;
      for (const dr of drivers) { if (like) dr.liked++; else dr.disLiked++; dr.rev.operation++; }
      return { like };
    }
    case 'newInbox': {
      const m = { _id: data._id || `m-${Date.now()}-${++S.seq}`, title: data.title || 'Message', content: data.content || `<p>${data.title || 'Message'}</p>`,
        createdDate: data.createdDate || isoOf(Date.now()), read: false, fleetId: drivers[0] ? drivers[0].fleetId : S.fleets[0].fleetId };
      for (const dr of drivers) dr.inbox.push(clone(m));
      return m;
    }
    case 'endShift':
      for (const dr of drivers) { dr.shiftOver = true; dr.status = 'bookOff'; dr.rev.operation++; }
      return data;
    case 'forceUpdate': {
      const minRevSupport = data.minRevSupport || S.server.currentRev;
      S.server.minRev = minRevSupport;
      return { minRevSupport };
    }
    case 'doAnything':
      return { action: data.action || 'kickOut', msg: data.msg || 'You were signed out by the dispatcher.' };
    default:
      return data;
  }
}

function controlPush(body) {
  const event = String(body.event || '').trim();
  if (!event) return [400, { error: 'event is required' }];
  let drivers;
  if (body.phone) {
    const dr = driverByPhone(body.phone);
    if (!dr) return [404, { error: 'unknown driver phone ' + body.phone }];
    drivers = [dr];
  } else {
    drivers = registeredDrivers();
  }
  const data = preparePush(event, body.data, drivers);
  const sockets = body.phone ? socketsOf(drivers[0]) : allSockets().filter((s) => s.driverId);
  for (const s of sockets) s.emit(event, data);
  if (['duplicatedAccount', 'doAnything'].includes(event)) for (const s of sockets) s.driverId = null;
  console.log(`[control] push ${event} to ${sockets.length} socket(s)`);
  return [200, { event, data, sockets: sockets.length }];
}

const DRIVER_FIELDS = ['status', 'shiftOver', 'password', 'active', 'inOperation', 'agreement', 'message', 'plateId', 'vehicleType',
  'firstName', 'lastName', 'email', 'avatar', 'liked', 'disLiked', 'shift'];
function driverView(dr) {
  const b = activeBooking(dr);
  return {
    userId: dr.userId, phone: dr.phone, password: dr.password, fleetId: dr.fleetId, firstName: dr.firstName, lastName: dr.lastName,
    status: dr.status, operationStatus: opStatus(dr), shiftOver: shiftOver(dr), agreement: dr.agreement, active: dr.active,
    inOperation: dr.inOperation, message: dr.message, vehicle: vehicleOf(dr), position: dr.position, currentBookId: b ? b.bookId : null,
    unreadInbox: unread(dr), connected: socketsOf(dr).length, nextRegister: dr.nextRegister
  };
}

function controlDriver(body) {
  const pick = (o) => (o.returnCode === undefined || o.returnCode === null ? null
    : { returnCode: Number(o.returnCode), msg: o.msg, sticky: !!o.sticky });
  if (!body.phone) {
    S.nextRegister = pick(body);
    return [200, { nextRegister: S.nextRegister }];
  }
  const dr = driverByPhone(body.phone);
  if (!dr) return [404, { error: 'unknown driver phone ' + body.phone }];
  if ('returnCode' in body) dr.nextRegister = pick(body);
  let touched = false;
  for (const k of DRIVER_FIELDS) if (body[k] !== undefined) { dr[k] = body[k]; touched = true; }
  if (touched) { dr.rev.userInfo++; dr.rev.operation++; }
  return [200, driverView(dr)];
}

// ---------------------------------------------------------------- Google Maps web services

function parseLatLng(text) {
  const m = /^\s*(-?\d+(?:\.\d+)?)\s*,\s*(-?\d+(?:\.\d+)?)\s*$/.exec(String(text || ''));
  return m ? { lat: +m[1], lng: +m[2] } : null;
}
function addressComponents(p) {
  const r = S.region;
  return [
    { long_name: p.streetNumber, short_name: p.streetNumber, types: ['street_number'] },
    { long_name: p.route, short_name: p.route, types: ['route'] },
    { long_name: p.city, short_name: p.city, types: ['locality', 'political'] },
    { long_name: r.stateName, short_name: r.state, types: ['administrative_area_level_1', 'political'] },
    { long_name: r.countryName, short_name: r.country, types: ['country', 'political'] },
    { long_name: p.zip, short_name: p.zip, types: ['postal_code'] }
  ];
}
function geocodeResult(p) {
  const d = 0.0013;
  return {
    address_components: addressComponents(p), formatted_address: placeAddress(p),
    geometry: { location: { lat: p.lat, lng: p.lng }, location_type: 'ROOFTOP',
      viewport: { northeast: { lat: p.lat + d, lng: p.lng + d }, southwest: { lat: p.lat - d, lng: p.lng - d } } },
    place_id: p.id, types: ['street_address']
  };
}
function placeResult(p) {
  return Object.assign(geocodeResult(p), { name: p.name, reference: p.id, types: p.types, vicinity: `${p.streetNumber} ${p.route}, ${p.city}` });
}
function durationText(sec) {
  const mins = Math.max(1, Math.round(sec / 60));
  if (mins < 60) return `${mins} min${mins === 1 ? '' : 's'}`;
  const h = Math.floor(mins / 60), m = mins % 60;
  return `${h} hour${h === 1 ? '' : 's'}${m ? ` ${m} min${m === 1 ? '' : 's'}` : ''}`;
}
const distanceText = (m) => (m < 1000 ? `${m} m` : `${(m / 1000).toFixed(1)} km`);

function encodeSigned(v) {
  let x = v < 0 ? ~(v << 1) : v << 1, s = '';
  while (x >= 0x20) { s += String.fromCharCode((0x20 | (x & 0x1f)) + 63); x >>= 5; }
  return s + String.fromCharCode(x + 63);
}
function encodePolyline(points) {
  let out = '', pLat = 0, pLng = 0;
  for (const pt of points) {
    const la = Math.round(pt.lat * 1e5), ln = Math.round(pt.lng * 1e5);
    out += encodeSigned(la - pLat) + encodeSigned(ln - pLng);
    pLat = la; pLng = ln;
  }
  return out;
}
function straightLine(a, b) { // points every ~200 m along a straight leg
  const n = Math.min(50, Math.max(1, Math.ceil(haversine(a.lat, a.lng, b.lat, b.lng) / 200)));
  const pts = [];
  for (let i = 0; i <= n; i++) pts.push({ lat: a.lat + (b.lat - a.lat) * i / n, lng: a.lng + (b.lng - a.lng) * i / n });
  return pts;
}
function pointOf(text) {
  const ll = parseLatLng(String(text || '').replace(/^via:/, ''));
  if (ll) return ll;
  const p = findPlace(String(text || '').replace(/^place_id:/, ''));
  return p ? { lat: p.lat, lng: p.lng } : null;
}
function addressNear(pt) {
  const n = nearestPlaces(pt.lat, pt.lng)[0];
  return n && n.d < 1000 ? placeAddress(n.p) : `${pt.lat.toFixed(6)},${pt.lng.toFixed(6)}`;
}

function mapsApi(route, q) {
  if (route === '/maps/api/geocode/json') {
    const ll = parseLatLng(q.get('latlng'));
    let found;
    if (ll) {
      found = nearestPlaces(ll.lat, ll.lng).filter((x) => x.d <= S.server.geocodeRadiusKm * 1000).slice(0, 3).map((x) => x.p);
    } else if (q.get('address') || q.get('place_id')) {
      const p = findPlace(q.get('place_id') || q.get('address'));
      found = p ? [p] : [];
    } else {
      return { results: [], status: 'INVALID_REQUEST', error_message: 'Invalid request. Missing the \'address\', \'components\', \'latlng\' or \'place_id\' parameter.' };
    }
    return { results: found.map(geocodeResult), status: found.length ? 'OK' : 'ZERO_RESULTS' };
  }
  if (route === '/maps/api/place/autocomplete/json') {
    const input = String(q.get('input') || '').trim();
    if (!input) return { predictions: [], status: 'INVALID_REQUEST' };
    const low = input.toLowerCase();
    const at = parseLatLng(q.get('location'));
    const list = S.places.map((p) => {
      const description = `${p.name}, ${p.route}, ${p.city}, ${S.region.state}, USA`;
      const hay = `${description} ${placeAddress(p)}`.toLowerCase();
      return { p, description, ok: hay.includes(low), d: at ? haversine(at.lat, at.lng, p.lat, p.lng) : 0 };
    }).filter((x) => x.ok).sort((a, b) => a.d - b.d).slice(0, 5);
    return {
      status: list.length ? 'OK' : 'ZERO_RESULTS',
      predictions: list.map(({ p, description }) => {
        const i = description.toLowerCase().indexOf(low);
        let offset = 0;
        return {
          description, id: crypto.createHash('sha1').update(p.id).digest('hex'), place_id: p.id, reference: p.id, types: p.types,
          matched_substrings: i >= 0 ? [{ offset: i, length: input.length }] : [],
          terms: description.split(', ').map((value) => { const t = { offset, value }; offset += value.length + 2; return t; }),
          structured_formatting: { main_text: p.name, secondary_text: description.slice(p.name.length + 2) }
        };
      })
    };
  }
  if (route === '/maps/api/place/details/json') {
    const id = q.get('placeid') || q.get('place_id') || q.get('reference');
    if (!id) return { html_attributions: [], status: 'INVALID_REQUEST' };
    const p = S.places.find((x) => x.id === id);
    return p ? { html_attributions: [], result: placeResult(p), status: 'OK' } : { html_attributions: [], status: 'NOT_FOUND' };
  }
  if (route === '/maps/api/directions/json') {
    if (!q.get('origin') || !q.get('destination')) return { routes: [], status: 'INVALID_REQUEST', geocoded_waypoints: [] };
    const way = String(q.get('waypoints') || '').split('|').filter((w) => w && w !== 'optimize:true');
    const pts = [q.get('origin'), ...way, q.get('destination')].map(pointOf);
    if (pts.some((x) => !x)) return { routes: [], status: 'NOT_FOUND', geocoded_waypoints: [] };
    const speed = S.fleets[0].fare.speedKmh / 3.6;
    const legs = [];
    for (let i = 0; i + 1 < pts.length; i++) {
      const a = pts[i], b = pts[i + 1];
      const m = haversine(a.lat, a.lng, b.lat, b.lng), s = Math.round(m / speed);
      const dist = { value: m, text: distanceText(m) }, dur = { value: s, text: durationText(s) };
      const line = { points: encodePolyline(straightLine(a, b)) };
      legs.push({
        distance: dist, duration: dur, start_location: a, end_location: b, start_address: addressNear(a), end_address: addressNear(b),
        steps: [{ html_instructions: `Head to <b>${addressNear(b)}</b>`, distance: dist, duration: dur, start_location: a, end_location: b, polyline: line, travel_mode: 'DRIVING' }],
        via_waypoint: [], traffic_speed_entry: []
      });
    }
    const lats = pts.map((x) => x.lat), lngs = pts.map((x) => x.lng);
    const all = [];
    for (let i = 0; i + 1 < pts.length; i++) all.push(...straightLine(pts[i], pts[i + 1]).slice(i ? 1 : 0));
    return {
      geocoded_waypoints: pts.map((x) => ({ geocoder_status: 'OK', place_id: (nearestPlaces(x.lat, x.lng)[0] || { p: { id: '' } }).p.id, types: ['street_address'] })),
      routes: [{
        summary: legs.map((l) => l.end_address.split(',')[0]).join(' and '), legs, copyrights: 'Stand-in map data', warnings: [],
        waypoint_order: way.map((w, i) => i), overview_polyline: { points: encodePolyline(all) },
        bounds: { northeast: { lat: Math.max(...lats), lng: Math.max(...lngs) }, southwest: { lat: Math.min(...lats), lng: Math.min(...lngs) } }
      }],
      status: 'OK'
    };
  }
  return null;
}

// ---------------------------------------------------------------- Foursquare v2 venue search

function foursquareApi(route, q) {
  if (route !== '/v2/venues/search') return null;
  const requestId = crypto.createHash('md5').update(q.toString()).digest('hex').slice(0, 24);
  const ll = parseLatLng(q.get('ll'));
  if (!ll) return [400, { meta: { code: 400, errorType: 'param_error', errorDetail: 'Must provide parameter ll', requestId }, response: {} }];
  const words = String(q.get('query') || '').toLowerCase().split(/\s+/).filter(Boolean);
  const radius = num(q.get('radius'), Infinity), limit = Math.min(50, Math.max(1, num(q.get('limit'), 30)));
  const venues = nearestPlaces(ll.lat, ll.lng).filter((x) => x.d <= radius)
    .filter((x) => words.every((w) => `${x.p.name} ${x.p.category} ${placeAddress(x.p)}`.toLowerCase().includes(w)))
    .slice(0, limit).map(({ p, d }) => {
      const slug = p.category.toLowerCase().replace(/[^a-z0-9]+/g, '_');
      return {
        id: crypto.createHash('md5').update(p.id).digest('hex').slice(0, 24), name: p.name,
        location: {
          address: `${p.streetNumber} ${p.route}`, lat: p.lat, lng: p.lng, distance: d, postalCode: p.zip, cc: S.region.country,
          city: p.city, state: S.region.state, country: S.region.countryName,
          formattedAddress: [`${p.streetNumber} ${p.route}`, `${p.city}, ${S.region.state} ${p.zip}`, S.region.countryName]
        },
        categories: [{ id: crypto.createHash('md5').update(p.category).digest('hex').slice(0, 24), name: p.category, pluralName: p.category + 's',
          shortName: p.category, icon: { prefix: `http://${IMAGE_HOST}/categories/${slug}_`, suffix: '.png' }, primary: true }],
        verified: false, referralId: 'v-' + p.id, hasPerk: false
      };
    });
  return [200, { meta: { code: 200, requestId }, response: { venues, confident: venues.length > 0 } }];
}

// ---------------------------------------------------------------- images

const CRC_TABLE = Array.from({ length: 256 }, (_, n) => { let c = n; for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1; return c >>> 0; });
function crc32(buf) { let c = 0xffffffff; for (const b of buf) c = CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8); return (c ^ 0xffffffff) >>> 0; }
function pngChunk(type, data) {
  const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
  const td = Buffer.concat([Buffer.from(type), data]);
  const crc = Buffer.alloc(4); crc.writeUInt32BE(crc32(td));
  return Buffer.concat([len, td, crc]);
}
// A small solid-colour PNG whose colour is derived from the requested path.
function placeholderPng(seed) {
  const h = crypto.createHash('md5').update(seed).digest();
  const size = 32, row = Buffer.alloc(1 + size * 3);
  for (let x = 0; x < size; x++) { row[1 + x * 3] = h[0]; row[2 + x * 3] = h[1]; row[3 + x * 3] = h[2]; }
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0); ihdr.writeUInt32BE(size, 4); ihdr[8] = 8; ihdr[9] = 2;
  return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]), pngChunk('IHDR', ihdr),
    pngChunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))), pngChunk('IEND', Buffer.alloc(0))]);
}
function serveImage(res, pathname) {
  const rel = decodeURIComponent(pathname).replace(/^\/+/, '');
  const m = /^avatars\/([\w.-]+)$/.exec(rel);
  const file = m && path.join(RUN, 'avatars', m[1]);
  if (file && fs.existsSync(file)) {
    const body = fs.readFileSync(file);
    res.writeHead(200, { 'content-type': file.endsWith('.png') ? 'image/png' : 'image/jpeg', 'content-length': body.length });
    return res.end(body);
  }
  const body = placeholderPng(rel);
  res.writeHead(200, { 'content-type': 'image/png', 'content-length': body.length });
  res.end(body);
}

// ---------------------------------------------------------------- HTTP front (proxy + control)

function sendJson(res, status, obj) {
  const body = Buffer.from(JSON.stringify(obj));
  res.writeHead(status, { 'content-type': 'application/json; charset=UTF-8', 'content-length': body.length });
  res.end(body);
}
function readBody(req) {
  return new Promise((resolve) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      const text = Buffer.concat(chunks).toString('utf8');
      if (!text) return resolve({});
      try { return resolve(JSON.parse(text)); } catch (e) { /* not JSON */ }
      resolve(Object.fromEntries(new URLSearchParams(text)));
    });
    req.on('error', () => resolve({}));
  });
}
const hostnameOf = (host) => String(host || '').trim().toLowerCase().replace(/:\d+$/, '').replace(/^\[|\]$/g, '');
const isSelf = (h) => ['127.0.0.1', 'localhost', '::1', HOST.toLowerCase()].includes(h);

async function control(req, res, route) {
  const m = req.method;
  if (route === '/control/health') return sendJson(res, 200, { ok: true, host: HOST, port: PORT, smtpPort: SMTP_PORT, registered: registeredDrivers().map((d) => d.phone) });
  if (route === '/control/log') {
    if (m === 'DELETE') { S.log = []; return sendJson(res, 200, { ok: true }); }
    return sendJson(res, 200, S.log);
  }
  if (route === '/control/requests') {
    if (m === 'DELETE') { S.requests = []; return sendJson(res, 200, { ok: true }); }
    return sendJson(res, 200, S.requests);
  }
  if (route === '/control/mail') {
    if (m === 'DELETE') { S.mail = []; writeMail(); return sendJson(res, 200, { ok: true }); }
    return sendJson(res, 200, S.mail);
  }
  if (route === '/control/outbox') return sendJson(res, 200, S.outbox);
  if (route === '/control/state') {
    return sendJson(res, 200, {
      server: S.server, nextRegister: S.nextRegister, drivers: S.drivers.map(driverView),
      bookings: [...S.bookings.values()].map((b) => Object.assign(bookJson(b), { driverId: b.driverId, offeredTo: b.offeredTo, internalStatus: b.status, receipt: b.receipt, chat: b.chat })),
      receipts: S.receipts
    });
  }
  if (m !== 'POST') return sendJson(res, 405, { error: 'use POST' });
  const body = await readBody(req);
  if (route === '/control/reset') { reset(); return sendJson(res, 200, { ok: true }); }
  if (route === '/control/push') { const [s, o] = controlPush(body); return sendJson(res, s, o); }
  if (route === '/control/data') { addData(body); return sendJson(res, 200, { reservations: S.bookings.size, receipts: S.receipts.length }); }
  if (route === '/control/driver') { const [s, o] = controlDriver(body); return sendJson(res, s, o); }
  if (route === '/control/fleet') { // a fleet setting, e.g. {"showZipCode": false} or {"gateway": "Braintree"}
    const f = fleetById(body.fleetId) || S.fleets[0];
    for (const k of ['showZipCode']) if (body[k] !== undefined) f[k] = body[k];
    if (body.gateway !== undefined) f.paymentMethods.find((m) => m.type === 'credit').gateway = body.gateway;
    return sendJson(res, 200, f);
  }
  if (route === '/control/replies') { // e.g. {"getDriverInfo": {"drop": ["operation"]}} or {"agreement": {"withhold": true}}, until /control/reset;
    // {"reportReceiptPagination": {"fail": 500}}: that event's next reply is that code alone
    Object.assign(S.replies, body);
    return sendJson(res, 200, S.replies);
  }
  if (route === '/control/cards') { // {"accept": true}: card charges that pass the checks are paid, until /control/reset
    S.cardsAccepted = !!body.accept;
    return sendJson(res, 200, { accept: S.cardsAccepted });
  }
  if (route === '/control/server') {
    for (const k of ['maintenance', 'minRev', 'currentRev', 'imagesUrl']) if (body[k] !== undefined) S.server[k] = body[k];
    return sendJson(res, 200, S.server);
  }
  if (route === '/control/drop') { // the signed-in drivers' connections break, as on a network loss; the app reconnects,
    // unless {"offline": true} refuses connections until a drop with {"offline": false}
    S.offline = !!body.offline;
    const sockets = allSockets().filter((s) => s.driverId);
    for (const s of sockets) { const ws = s.conn.transport.socket; if (ws && ws.terminate) ws.terminate(); else s.conn.close(); }
    return sendJson(res, 200, { dropped: sockets.length });
  }
  return sendJson(res, 404, { error: 'unknown control path' });
}

let ioHttp;
async function onRequest(req, res) {
  let host = req.headers.host || '';
  if (/^[a-z][a-z0-9+.-]*:\/\//i.test(req.url)) { // absolute form, as sent to a proxy
    const u = new URL(req.url);
    host = u.host;
    req.url = u.pathname + u.search;
  }
  const hostname = hostnameOf(host);
  const u = new URL(req.url, 'http://x');
  const route = u.pathname.replace(/\/{2,}/g, '/').replace(/(.)\/$/, '$1');
  try {
    if (isSelf(hostname) && route.startsWith('/control/')) return await control(req, res, route);
    if (DISPATCH_HOSTS.includes(hostname) && req.url.startsWith('/socket.io/')) return ioHttp.emit('request', req, res);
    const body = ['POST', 'PUT', 'PATCH'].includes(req.method) ? await readBody(req) : {};
    S.requests.push({ method: req.method, host: hostname, path: route, query: Object.fromEntries(u.searchParams), body, at: nowIso() });
    if (DISPATCH_HOSTS.includes(hostname)) {
      if (route === '/api/fleet/verifyFleetCode') {
        const f = fleetById(body.fleetId || u.searchParams.get('fleetId'));
        return sendJson(res, 200, f ? { returnCode: 200, response: { password: { driver: !!f.passwordRequired }, fleetId: f.fleetId, name: f.name } } : { returnCode: 404 });
      }
      if (/\.(png|jpe?g|gif)$/i.test(route)) return serveImage(res, route);
      return sendJson(res, 404, { returnCode: 404, error: 'not found' });
    }
    if (hostname === IMAGE_HOST) return serveImage(res, route);
    if (hostname === 'maps.googleapis.com') {
      const out = mapsApi(route, u.searchParams);
      return out ? sendJson(res, 200, out) : sendJson(res, 404, { status: 'NOT_FOUND', error_message: 'Unknown API path' });
    }
    if (hostname === 'api.foursquare.com') {
      const out = foursquareApi(route, u.searchParams);
      return out ? sendJson(res, out[0], out[1]) : sendJson(res, 404, { meta: { code: 404, errorType: 'endpoint_error', errorDetail: 'Endpoint not found' }, response: {} });
    }
    if (isSelf(hostname)) return sendJson(res, 404, { error: 'unknown path; the control API is under /control/' });
    return sendJson(res, 502, { error: `host ${hostname} is not served by this stand-in` });
  } catch (e) {
    console.error('[http] failed:', e);
    if (!res.headersSent) sendJson(res, 500, { error: String(e && e.message) });
  }
}

function onUpgrade(req, socket, head) {
  let host = req.headers.host || '';
  if (/^[a-z]+:\/\//i.test(req.url)) { const u = new URL(req.url); host = u.host; req.url = u.pathname + u.search; }
  if (DISPATCH_HOSTS.includes(hostnameOf(host)) && req.url.startsWith('/socket.io/')) return ioHttp.emit('upgrade', req, socket, head);
  socket.destroy();
}

// ---------------------------------------------------------------- TLS material (openssl + keytool)

function ensureCertificates() {
  fs.mkdirSync(RUN, { recursive: true });
  const f = (n) => path.join(RUN, n);
  if (![f('ca.pem'), f('ca.key'), f('leaf.pem'), f('leaf.key'), f('truststore.p12')].every((x) => fs.existsSync(x))) {
    const run = (cmd, args) => execFileSync(cmd, args, { cwd: RUN, stdio: ['ignore', 'ignore', 'pipe'] });
    run('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-sha256', '-days', '3650', '-keyout', 'ca.key', '-out', 'ca.pem',
      '-subj', '/CN=Local Stand-in CA', '-addext', 'basicConstraints=critical,CA:TRUE', '-addext', 'keyUsage=critical,keyCertSign,cRLSign']);
    fs.writeFileSync(f('leaf.ext'), 'basicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\n' +
      `subjectAltName=${[...TLS_HOSTS, 'localhost'].map((h) => 'DNS:' + h).join(',')}\n`);
    run('openssl', ['req', '-newkey', 'rsa:2048', '-nodes', '-keyout', 'leaf.key', '-out', 'leaf.csr', '-subj', '/CN=' + TLS_HOSTS[0]]);
    run('openssl', ['x509', '-req', '-in', 'leaf.csr', '-CA', 'ca.pem', '-CAkey', 'ca.key', '-set_serial', '0x' + crypto.randomBytes(8).toString('hex'),
      '-days', '825', '-sha256', '-extfile', 'leaf.ext', '-out', 'leaf.pem']);
    if (fs.existsSync(f('truststore.p12'))) fs.unlinkSync(f('truststore.p12'));
    run('keytool', ['-importcert', '-noprompt', '-alias', 'stand-in-ca', '-file', 'ca.pem', '-keystore', 'truststore.p12',
      '-storetype', 'PKCS12', '-storepass', 'changeit']);
    console.log('[tls] made run/ca.pem, run/leaf.pem and run/truststore.p12');
  }
  return { key: fs.readFileSync(f('leaf.key')), cert: Buffer.concat([fs.readFileSync(f('leaf.pem')), fs.readFileSync(f('ca.pem'))]) };
}

// ---------------------------------------------------------------- SMTP

function writeMail() {
  fs.mkdirSync(RUN, { recursive: true });
  fs.writeFileSync(path.join(RUN, 'mail.json'), JSON.stringify(S.mail, null, 2));
}
// Mail sends one plain-text message with no login: the headers give the subject, the rest is the body.
function splitMessage(raw) {
  const i = raw.search(/\r?\n\r?\n/);
  const head = i < 0 ? raw : raw.slice(0, i), body = i < 0 ? '' : raw.slice(i).replace(/^\r?\n\r?\n/, '');
  const headers = {};
  for (const line of head.replace(/\r?\n[ \t]+/g, ' ').split(/\r?\n/)) {
    const k = line.indexOf(':');
    if (k > 0) headers[line.slice(0, k).trim().toLowerCase()] = line.slice(k + 1).trim();
  }
  return { headers, body };
}
function startSmtp(tls) {
  const smtp = new SMTPServer({
    name: 'smtp.stand-in.local', banner: 'stand-in SMTP', authOptional: true, key: tls.key, cert: tls.cert,
    size: 25 * 1024 * 1024,
    onData(stream, session, cb) {
      const chunks = [];
      stream.on('data', (c) => chunks.push(c));
      stream.on('end', () => {
        const raw = Buffer.concat(chunks).toString('utf8');
        const { headers, body } = splitMessage(raw);
        const mail = {
          from: (session.envelope.mailFrom && session.envelope.mailFrom.address) || headers.from,
          to: session.envelope.rcptTo.map((r) => r.address), subject: headers.subject, body: body.replace(/\r\n/g, '\n').replace(/\n+$/, ''), at: nowIso()
        };
        S.mail.push(mail);
        writeMail();
        console.log(`[smtp] mail from ${mail.from} to ${mail.to.join(', ')}: ${mail.subject}`);
        cb(null, 'Message accepted');
      });
    }
  });
  smtp.on('error', (e) => console.error('[smtp]', e.message));
  smtp.listen(SMTP_PORT, HOST, () => console.log(`[smtp] listening on ${HOST}:${SMTP_PORT}`));
}

// ---------------------------------------------------------------- start

function main() {
  reset();
  const tls = ensureCertificates();
  ioHttp = http.createServer();
  io = socketio(ioHttp, { serveClient: false, cookie: false, pingInterval: 25000, pingTimeout: 20000,
    allowRequest: (req, cb) => cb(null, !S.offline) });
  io.on('connection', (socket) => {
    console.log(`[dispatch] socket ${socket.id} connected (${socket.conn.transport.name})`);
    socket.conn.on('upgrade', (t) => console.log(`[dispatch] socket ${socket.id} upgraded to ${t.name}`));
    socket.use((packet) => onSocketEvent(socket, packet));
    socket.on('disconnect', (why) => console.log(`[dispatch] socket ${socket.id} disconnected: ${why}`));
  });

  const tlsServer = https.createServer({ key: tls.key, cert: tls.cert }, onRequest);
  const front = http.createServer(onRequest);
  front.keepAliveTimeout = 30000;
  front.on('upgrade', onUpgrade);
  front.on('connect', (req, socket, head) => {
    const port = Number(String(req.url).split(':').pop()) || 443;
    socket.on('error', () => {});
    socket.write('HTTP/1.1 200 Connection Established\r\n\r\n');
    if (head && head.length) socket.unshift(head);
    (port === 443 ? tlsServer : front).emit('connection', socket);
  });
  tlsServer.on('upgrade', onUpgrade);
  tlsServer.on('tlsClientError', (e) => console.error('[tls]', e.message));
  front.listen(PORT, HOST, () => console.log(`[proxy] listening on ${HOST}:${PORT}`));
  startSmtp(tls);
}

main();
