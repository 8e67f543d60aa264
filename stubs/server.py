#!/usr/bin/env python3
"""
Stand-in for the three servers the app talks to, for runs on this machine. It is not the real
service: it was written from the app's own callers and keeps everything in memory, in one process
bound to 127.0.0.1.

- Shop API (PosApi): accounts with passwords, sign-up and password reset by OTP (the OTP is printed
  here, standing in for the SMS gateway), products and stock, checkout recording invoices,
  customers and udhar balances, expenses, staff, and dashboard / sales / top-product figures
  computed from what was recorded.
- Sync API (SyncWorker, PullSyncWorker, ReconciliationWorker): an idempotent commit log per store
  with push, pull by cursor and status. Operations that move a customer's due move it in the store's
  customers too, and the pull hands each of them on with balance_after, the due after it.
- Control API (ControlApi): a plain stand-in that answers the time, register and heartbeat paths and
  records every request with its headers (GET /_stub/control/requests lists them).

Stub-only path: POST /_stub/forget {"operation_id": ...} drops a committed operation, as a server
that lost it would.

    python3 stubs/server.py [PORT]      (default 8765)
"""
import hashlib
import json
import random
import sys
import threading
import time
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LOCK = threading.Lock()
STORES = {}        # store id -> store dict
USERS = {}         # user id -> user dict
TOKENS = {}        # token -> user id
OTP_SESSIONS = {}  # session id -> {"purpose", "phone_no", "otp", "user_id"}
CONTROL_REQUESTS = []
DEVICES = {}       # installation id -> device registration
GLOBAL_CATALOG = [
    {"id": "g-%d" % i, "name": name, "sku": sku, "category_name": category, "mrp": mrp}
    for i, (name, sku, category, mrp) in enumerate([
        ("Rice 1kg", "8900000000011", "Grocery", 60.0),
        ("Sugar 1kg", "8900000000028", "Grocery", 48.0),
        ("Salt 1kg", "8900000000035", "Grocery", 25.0),
        ("Toor Dal 1kg", "8900000000042", "Grocery", 140.0),
        ("Sunflower Oil 1L", "8900000000059", "Oil", 155.0),
        ("Bath Soap", "8900000000066", "Personal care", 35.0),
    ], start=1)
]


class ApiError(Exception):
    def __init__(self, status, message, code=None):
        super().__init__(message)
        self.status, self.message, self.code = status, message, code or "ERROR"


def now_iso():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"


def new_id():
    return str(uuid.uuid4())


def money(value):
    return round(float(value), 2)


def number(body, key, minimum=None):
    try:
        value = float(body.get(key))
    except (TypeError, ValueError):
        raise ApiError(400, "%s must be a number" % key)
    if minimum is not None and value < minimum:
        raise ApiError(400, "%s must be at least %s" % (key, minimum))
    return value


def text(body, key):
    value = str(body.get(key) or "").strip()
    if not value:
        raise ApiError(400, "%s is required" % key)
    return value


def send_sms(phone, message):
    print("SMS to %s: %s" % (phone, message), flush=True)


# ── Accounts ────────────────────────────────────────────────────────────────

def public_user(user):
    return {"id": user["id"], "staff_id": user["id"], "name": user["name"], "username": user["username"],
            "role": user["role"], "store_id": user["store_id"], "phone_no": user.get("phone_no", ""),
            "is_active": user["is_active"], "access": {"permissions": user["permissions"]}}


def public_store(store):
    return {"id": store["id"], "store_name": store["store_name"], "store_code": store["store_code"],
            "phone_no": store["phone_no"], "email": store["email"]}


def find_user(name):
    name = (name or "").strip().lower()
    for user in USERS.values():
        if name and name in (user["username"].lower(), user.get("phone_no", "").lower(), user.get("email", "").lower()):
            return user
    return None


def create_store(store_name, phone, email, password):
    if find_user(phone) or (email and find_user(email)):
        raise ApiError(409, "An account with this phone or email already exists", "ACCOUNT_EXISTS")
    store_id = new_id()
    STORES[store_id] = {
        "id": store_id, "store_name": store_name, "store_code": "S%03d" % (len(STORES) + 1),
        "phone_no": phone, "email": email, "products": {}, "customers": {}, "invoices": [],
        "expenses": [], "ops": {}, "sequence": 0, "reminders": [], "invoice_counter": 0,
        "settings": {"auto_reminders": False, "reminder_min_due": 500.0, "reminder_channel": "SMS"},
    }
    user = add_user(store_id, store_name, phone, password, "ADMIN", phone=phone, email=email)
    return sign_in(user)


def add_user(store_id, name, username, password, role, phone="", email=""):
    if find_user(username):
        raise ApiError(409, "Username %s is taken" % username, "USERNAME_TAKEN")
    user = {"id": new_id(), "name": name, "username": username, "password": password, "role": role,
            "store_id": store_id, "phone_no": phone, "email": email, "is_active": True,
            "permissions": [] if role == "ADMIN" else ["sale.create", "udhar.collect", "customer.create"]}
    USERS[user["id"]] = user
    return user


def sign_in(user):
    token = uuid.uuid4().hex
    TOKENS[token] = user["id"]
    return {"success": True, "token": token, "user": public_user(user), "store": public_store(STORES[user["store_id"]])}


def start_otp(purpose, phone, user_id=None):
    session_id = new_id()
    otp = "%06d" % random.randint(0, 999999)
    OTP_SESSIONS[session_id] = {"purpose": purpose, "phone_no": phone, "otp": otp, "user_id": user_id}
    send_sms(phone, "Your Khata Wallah OTP is %s" % otp)
    return session_id


def check_otp(body, purpose):
    session = OTP_SESSIONS.get(str(body.get("session_id")))
    if not session or session["purpose"] != purpose or session["otp"] != str(body.get("otp")):
        raise ApiError(400, "Invalid or expired OTP", "INVALID_OTP")
    del OTP_SESSIONS[str(body.get("session_id"))]
    return session


def login(body, _):
    user = find_user(body.get("username"))
    if not user or user["password"] != str(body.get("password")):
        raise ApiError(401, "Invalid username or password", "INVALID_CREDENTIALS")
    if not user["is_active"]:
        raise ApiError(403, "This staff account is disabled", "ACCOUNT_DISABLED")
    return sign_in(user)


def register(body, _):
    return create_store(text(body, "store_name"), text(body, "phone_no"), str(body.get("email") or ""), text(body, "password"))


def signup_send_otp(body, _):
    phone = text(body, "phone_no")
    if find_user(phone):
        raise ApiError(409, "This phone number is already registered", "ACCOUNT_EXISTS")
    return {"success": True, "session_id": start_otp("SIGNUP", phone)}


def signup_verify(body, _):
    if body.get("accept_tc") is not True:
        raise ApiError(400, "Terms must be accepted")
    session = check_otp(body, "SIGNUP")
    if session["phone_no"] != str(body.get("phone_no")):
        raise ApiError(400, "Phone number does not match the OTP", "INVALID_OTP")
    return create_store(text(body, "store_name"), session["phone_no"], "", text(body, "pin"))


def forgot_send_otp(body, _):
    user = find_user(body.get("username"))
    if not user or not user.get("phone_no"):
        raise ApiError(404, "No account with a phone number matches this username", "USER_NOT_FOUND")
    phone = user["phone_no"]
    return {"success": True, "session_id": start_otp("RESET", phone, user["id"]), "user_id": user["id"],
            "masked_phone": "*" * max(0, len(phone) - 4) + phone[-4:]}


def forgot_reset(body, _):
    session = check_otp(body, "RESET")
    if session["user_id"] != str(body.get("user_id")):
        raise ApiError(400, "The OTP was sent for another account", "INVALID_OTP")
    USERS[session["user_id"]]["password"] = text(body, "new_password")
    revoke_tokens(session["user_id"])
    return {"success": True}


def revoke_tokens(user_id):
    for token in [t for t, uid in TOKENS.items() if uid == user_id]:
        del TOKENS[token]


def logout(_, ctx):
    TOKENS.pop(ctx["token"], None)
    return {"success": True}


# ── Catalogue and checkout ──────────────────────────────────────────────────

def public_product(product):
    return {key: product[key] for key in ("id", "name", "sku", "barcode", "price", "buying_price", "stock",
                                          "image", "is_trending", "category_name")}


def store_products(store, query=""):
    query = query.lower()
    sold = sold_quantities(store)
    result = []
    for product in store["products"].values():
        if query and query not in product["name"].lower() and query not in product["sku"].lower():
            continue
        item = public_product(product)
        # Trending: among the three most sold products of the store.
        item["is_trending"] = product["id"] in [pid for pid, _ in sorted(sold.items(), key=lambda kv: -kv[1])[:3]]
        result.append(item)
    return sorted(result, key=lambda p: p["name"].lower())


def put_product(store, product_id, name, price, cost, stock, sku="", category=""):
    product = store["products"].get(product_id) or {"id": product_id, "image": "", "is_trending": False}
    product.update({"name": name, "sku": sku or product.get("sku", ""), "barcode": sku or product.get("barcode", ""),
                    "price": money(price), "buying_price": money(cost), "stock": float(stock),
                    "category_name": category or product.get("category_name", "")})
    store["products"][product_id] = product
    return {"success": True, "product": public_product(product)}


def products(_, ctx):
    return {"products": store_products(ctx["store"], ctx["query"].get("q", ""))}


def add_product(body, ctx):
    require_manager(ctx)
    return put_product(ctx["store"], new_id(), text(body, "name"), number(body, "price", 0),
                       number(body, "buying_price", 0), number(body, "stock", 0), str(body.get("sku") or ""))


def update_product(body, ctx, product_id):
    require_manager(ctx)
    if product_id not in ctx["store"]["products"]:
        raise ApiError(404, "Product not found")
    return put_product(ctx["store"], product_id, text(body, "name"), number(body, "price", 0),
                       number(body, "buying_price", 0), number(body, "stock", 0), str(body.get("sku") or ""))


def global_catalog(_, ctx):
    query = ctx["query"].get("q", "").lower()
    return {"products": [p for p in GLOBAL_CATALOG if not query or query in p["name"].lower() or query in p["sku"]]}


def add_global(body, ctx):
    require_manager(ctx)
    source = next((p for p in GLOBAL_CATALOG if p["id"] == body.get("product_id")), None)
    if not source:
        raise ApiError(404, "Catalogue product not found")
    return put_product(ctx["store"], new_id(), source["name"], number(body, "price", 0), 0,
                       number(body, "stock", 0), source["sku"], source["category_name"])


def next_invoice_no(store):
    store["invoice_counter"] += 1
    return "%s-%05d" % (store["store_code"], store["invoice_counter"])


def paid_amount(invoice):
    return money(sum(p["amount"] for p in invoice["payments"] if p["mode"] not in ("UDHAR", "CREDIT")))


def settle_status(invoice):
    paid = paid_amount(invoice)
    invoice["paid_amount"] = paid
    invoice["due_amount"] = money(max(0.0, invoice["total_amount"] - paid))
    invoice["payment_status"] = "PAID" if paid + 0.000001 >= invoice["total_amount"] else ("PARTIAL" if paid > 0 else "UNPAID")


def checkout(body, ctx):
    store = ctx["store"]
    items = body.get("items") or []
    if not items:
        raise ApiError(400, "The cart is empty")
    customer_id = body.get("customerId") or None
    customer = store["customers"].get(customer_id) if customer_id else None
    if customer_id and not customer:
        raise ApiError(404, "Customer not found")
    lines = []
    for item in items:
        product = store["products"].get(str(item.get("product_id")))
        if not product:
            raise ApiError(400, "Unknown product %s" % item.get("product_id"), "PRODUCT_NOT_FOUND")
        quantity = number(item, "quantity", 1)
        if product["stock"] < quantity:
            raise ApiError(400, "Insufficient stock for %s (%g left)" % (product["name"], product["stock"]), "INSUFFICIENT_STOCK")
        lines.append((product, quantity))
    subtotal = money(sum(p["price"] * q for p, q in lines))
    discount, tax = money(body.get("discount") or 0), money(body.get("tax") or 0)
    total = money(subtotal - discount + tax)
    payments = [{"mode": str(p.get("mode") or "CASH").upper(), "amount": money(p.get("amount") or 0)} for p in body.get("payments") or []]
    credit = money(sum(p["amount"] for p in payments if p["mode"] in ("UDHAR", "CREDIT")))
    if credit and not customer:
        raise ApiError(400, "A customer is needed for an udhar sale", "CUSTOMER_REQUIRED")
    for product, quantity in lines:
        product["stock"] -= quantity
    invoice = {"id": new_id(), "invoice_no": next_invoice_no(store), "created_at": now_iso(),
               "customer_id": customer_id, "customer_name": customer["name"] if customer else "Walk-in",
               "items": [{"product_id": p["id"], "name": p["name"], "price": p["price"], "quantity": q,
                          "buying_price": p["buying_price"], "total": money(p["price"] * q)} for p, q in lines],
               "subtotal": subtotal, "discount": discount, "tax": tax, "total_amount": total,
               "payments": payments, "source": "POS"}
    settle_status(invoice)
    store["invoices"].append(invoice)
    if credit:
        ledger(customer, "CREDIT_GIVEN", credit, "Udhar on invoice %s" % invoice["invoice_no"], invoice["id"])
    return {"success": True, "invoice": invoice, "invoice_id": invoice["id"], "invoice_no": invoice["invoice_no"],
            "total_amount": total, "payment_status": invoice["payment_status"]}


def invoice_summary(invoice):
    return {key: invoice[key] for key in ("id", "invoice_no", "created_at", "customer_id", "customer_name",
                                          "total_amount", "paid_amount", "due_amount", "payment_status", "source")}


def invoices(_, ctx):
    query = ctx["query"].get("q", "").lower()
    limit = int(ctx["query"].get("limit") or 100)
    found = [i for i in reversed(ctx["store"]["invoices"])
             if not query or query in i["invoice_no"].lower() or query in (i["customer_name"] or "").lower()]
    return {"invoices": [invoice_summary(i) for i in found[:limit]], "total": len(found)}


def find_invoice(store, invoice_id):
    invoice = next((i for i in store["invoices"] if invoice_id in (i["id"], i["invoice_no"])), None)
    if not invoice:
        raise ApiError(404, "Invoice not found")
    return invoice


def invoice_detail(_, ctx, invoice_id):
    invoice = find_invoice(ctx["store"], invoice_id)
    return dict(invoice, success=True, invoice=invoice_summary(invoice))


def mark_paid(_, ctx, invoice_id):
    invoice = find_invoice(ctx["store"], invoice_id)
    due = money(invoice["total_amount"] - paid_amount(invoice))
    if due <= 0:
        raise ApiError(400, "Invoice is already paid", "ALREADY_PAID")
    invoice["payments"].append({"mode": "CASH", "amount": due})
    settle_status(invoice)
    customer = ctx["store"]["customers"].get(invoice["customer_id"] or "")
    if customer:
        ledger(customer, "PAYMENT_RECEIVED", due, "Invoice %s marked paid" % invoice["invoice_no"], invoice["id"])
    return {"success": True, "invoice": invoice_summary(invoice)}


# ── Customers and udhar ─────────────────────────────────────────────────────

def ledger(customer, kind, amount, note, reference=None, method=None):
    customer["total_due_amount"] = money(max(0.0, customer["total_due_amount"] + (amount if kind == "CREDIT_GIVEN" else -amount)))
    customer["transactions"].append({"id": new_id(), "type": kind, "amount": money(amount), "description": note,
                                     "reference_id": reference, "payment_method": method, "date": now_iso(),
                                     "balance_after": customer["total_due_amount"]})


def trust_score(customer):
    given = sum(t["amount"] for t in customer["transactions"] if t["type"] == "CREDIT_GIVEN")
    repaid = sum(t["amount"] for t in customer["transactions"] if t["type"] == "PAYMENT_RECEIVED")
    return 100 if given <= 0 else int(round(40 + 60 * min(1.0, repaid / given)))


def public_customer(customer):
    return {"id": customer["id"], "name": customer["name"], "full_name": customer["name"], "phone_no": customer["phone_no"],
            "total_due_amount": customer["total_due_amount"], "trust_score": trust_score(customer),
            "created_at": customer["created_at"]}


def find_customer(store, customer_id):
    customer = store["customers"].get(str(customer_id))
    if not customer:
        raise ApiError(404, "Customer not found")
    return customer


def customers(_, ctx):
    query = ctx["query"].get("q", "").lower()
    return {"customers": [public_customer(c) for c in ctx["store"]["customers"].values()
                          if not query or query in c["name"].lower() or query in c["phone_no"]]}


def add_customer(body, ctx):
    store = ctx["store"]
    name, phone = text(body, "name"), str(body.get("phone_no") or "")
    if phone and any(c["phone_no"] == phone for c in store["customers"].values()):
        raise ApiError(409, "A customer with this phone number exists", "CUSTOMER_EXISTS")
    customer = new_customer(store, new_id(), name, phone)
    return {"success": True, "customer": public_customer(customer)}


def new_customer(store, customer_id, name, phone):
    customer = {"id": customer_id, "name": name, "phone_no": phone, "total_due_amount": 0.0, "transactions": [],
                "created_at": now_iso()}
    store["customers"][customer_id] = customer
    return customer


def udhar_customers(_, ctx):
    listed = [public_customer(c) for c in ctx["store"]["customers"].values()]
    return {"customers": sorted(listed, key=lambda c: -c["total_due_amount"]),
            "total_due": money(sum(c["total_due_amount"] for c in listed))}


def udhar_customer_detail(_, ctx, customer_id):
    customer = find_customer(ctx["store"], customer_id)
    return {"success": True, "customer": public_customer(customer), "transactions": list(reversed(customer["transactions"]))}


def udhar_pay(body, ctx):
    customer = find_customer(ctx["store"], body.get("customer_id"))
    amount = number(body, "total_paid", 0.01)
    ledger(customer, "PAYMENT_RECEIVED", amount, "Udhar payment", method=str(body.get("payment_method") or "CASH").upper())
    return {"success": True, "customer": public_customer(customer)}


def udhar_manual(body, ctx):
    customer = find_customer(ctx["store"], body.get("customer_id"))
    amount = number(body, "amount", 0.01)
    ledger(customer, "CREDIT_GIVEN", amount, str(body.get("description") or "Manual udhar entry"))
    return {"success": True, "customer": public_customer(customer)}


# ── Expenses and staff ──────────────────────────────────────────────────────

def expenses(_, ctx):
    limit = int(ctx["query"].get("limit") or 100)
    listed = sorted(ctx["store"]["expenses"], key=lambda e: (e["expense_date"], e["created_at"]), reverse=True)
    return {"expenses": listed[:limit], "total": money(sum(e["amount"] for e in listed))}


def add_expense(body, ctx):
    require_manager(ctx)
    expense = {"id": new_id(), "expense_date": text(body, "expense_date"), "category": text(body, "category"),
               "amount": money(number(body, "amount", 0.01)), "description": str(body.get("description") or ""),
               "created_at": now_iso()}
    ctx["store"]["expenses"].append(expense)
    return {"success": True, "expense": expense}


def staff(_, ctx):
    require_manager(ctx)
    return {"staff": [public_user(u) for u in USERS.values() if u["store_id"] == ctx["store"]["id"]]}


def add_staff(body, ctx):
    require_manager(ctx)
    user = add_user(ctx["store"]["id"], text(body, "name"), text(body, "username"), text(body, "password"), "CASHIER")
    return {"success": True, "staff": public_user(user)}


def find_staff(ctx, staff_id):
    user = USERS.get(staff_id)
    if not user or user["store_id"] != ctx["store"]["id"]:
        raise ApiError(404, "Staff member not found")
    return user


def toggle_staff(_, ctx, staff_id):
    require_manager(ctx)
    user = find_staff(ctx, staff_id)
    if user["id"] == ctx["user"]["id"]:
        raise ApiError(400, "You cannot disable your own account")
    user["is_active"] = not user["is_active"]
    if not user["is_active"]:
        revoke_tokens(user["id"])
    return {"success": True, "staff": public_user(user)}


def reset_staff_password(body, ctx, staff_id):
    require_manager(ctx)
    user = find_staff(ctx, staff_id)
    user["password"] = text(body, "new_password")
    revoke_tokens(user["id"])
    return {"success": True}


# ── Figures ─────────────────────────────────────────────────────────────────

def in_range(ctx, stamp):
    day = stamp[:10]
    return ctx["query"].get("date_from", "") <= day and (not ctx["query"].get("date_to") or day <= ctx["query"]["date_to"])


def sold_quantities(store):
    sold = {}
    for invoice in store["invoices"]:
        for item in invoice["items"]:
            sold[item["product_id"]] = sold.get(item["product_id"], 0) + item["quantity"]
    return sold


def dashboard(_, ctx):
    store = ctx["store"]
    sales = [i for i in store["invoices"] if in_range(ctx, i["created_at"])]
    spent = [e for e in store["expenses"] if in_range(ctx, e["expense_date"])]
    revenue = money(sum(i["total_amount"] for i in sales))
    cost = money(sum(item["buying_price"] * item["quantity"] for i in sales for item in i["items"]))
    spent_total = money(sum(e["amount"] for e in spent))
    return {"success": True, "total_sales": revenue, "invoice_count": len(sales),
            "collected": money(sum(paid_amount(i) for i in sales)), "gross_profit": money(revenue - cost),
            "total_expenses": spent_total, "net_profit": money(revenue - cost - spent_total),
            "udhar_outstanding": money(sum(c["total_due_amount"] for c in store["customers"].values())),
            "customer_count": len(store["customers"]), "product_count": len(store["products"]),
            "low_stock_count": sum(1 for p in store["products"].values() if p["stock"] <= 5)}


def sales_overview(_, ctx):
    sales = [i for i in ctx["store"]["invoices"] if in_range(ctx, i["created_at"])]
    by_day, by_mode = {}, {}
    for invoice in sales:
        day = by_day.setdefault(invoice["created_at"][:10], {"date": invoice["created_at"][:10], "total": 0.0, "count": 0})
        day["total"] = money(day["total"] + invoice["total_amount"])
        day["count"] += 1
        for payment in invoice["payments"]:
            by_mode[payment["mode"]] = money(by_mode.get(payment["mode"], 0) + payment["amount"])
    total = money(sum(i["total_amount"] for i in sales))
    return {"success": True, "total_sales": total, "invoice_count": len(sales),
            "average_invoice": money(total / len(sales)) if sales else 0.0,
            "daily": [by_day[d] for d in sorted(by_day)], "by_payment_mode": by_mode}


def top_products(_, ctx):
    totals = {}
    for invoice in ctx["store"]["invoices"]:
        for item in invoice["items"]:
            entry = totals.setdefault(item["product_id"], {"product_id": item["product_id"], "name": item["name"],
                                                           "quantity": 0, "revenue": 0.0})
            entry["quantity"] += item["quantity"]
            entry["revenue"] = money(entry["revenue"] + item["total"])
    return {"success": True, "products": sorted(totals.values(), key=lambda e: (-e["quantity"], -e["revenue"]))[:10]}


def risky_customers(store):
    return sorted((public_customer(c) for c in store["customers"].values() if c["total_due_amount"] > 0),
                  key=lambda c: (c["trust_score"], -c["total_due_amount"]))


def command_analytics(_, ctx):
    require_manager(ctx)
    risky = risky_customers(ctx["store"])
    return {"success": True, "at_risk_customers": risky, "at_risk_count": len(risky),
            "at_risk_amount": money(sum(c["total_due_amount"] for c in risky)),
            "reminders_sent": len(ctx["store"]["reminders"])}


def command_settings(_, ctx):
    require_manager(ctx)
    return {"success": True, "settings": ctx["store"]["settings"]}


def remind_risks(_, ctx):
    require_manager(ctx)
    store = ctx["store"]
    sent = 0
    for customer in risky_customers(store):
        if customer["total_due_amount"] < store["settings"]["reminder_min_due"] or not customer["phone_no"]:
            continue
        send_sms(customer["phone_no"], "%s: Rs %.2f is due. Please pay at your convenience." %
                 (store["store_name"], customer["total_due_amount"]))
        store["reminders"].append({"customer_id": customer["id"], "amount": customer["total_due_amount"], "at": now_iso()})
        sent += 1
    return {"success": True, "sent": sent}


def require_manager(ctx):
    if ctx["user"]["role"] not in ("ADMIN", "MANAGER"):
        raise ApiError(403, "Only the store owner or a manager can do this", "FORBIDDEN")


# ── Sync ────────────────────────────────────────────────────────────────────

def op_answer(op):
    return {"operation_id": op["operation_id"], "idempotency_key": op["idempotency_key"], "payload_hash": op["payload_hash"],
            "status": "COMMITTED", "server_entity_id": op["entity_id"], "change_sequence": op["change_sequence"]}


def sync_push(body, ctx):
    store = ctx["store"]
    for key in ("operation_id", "idempotency_key", "operation_type", "payload_hash"):
        if not str(body.get(key) or ""):
            raise ApiError(400, "%s is required" % key, "INVALID_ENVELOPE")
    if not isinstance(body.get("payload"), dict):
        raise ApiError(400, "payload must be an object", "INVALID_ENVELOPE")
    existing = store["ops"].get(body["idempotency_key"])
    if existing:
        if existing["payload_hash"] != body["payload_hash"] or existing["operation_id"] != body["operation_id"]:
            raise ApiError(409, "This idempotency key was committed with another payload", "IDEMPOTENCY_KEY_REUSED")
        return op_answer(existing)
    store["sequence"] += 1
    op = {"operation_id": body["operation_id"], "idempotency_key": body["idempotency_key"],
          "operation_type": body["operation_type"], "payload_hash": body["payload_hash"], "payload": body["payload"],
          "entity_id": str(body.get("entity_id") or body["payload"].get("id") or body["operation_id"]),
          "device_id": body.get("device_id"), "change_sequence": store["sequence"], "committed_at": now_iso()}
    store["ops"][op["idempotency_key"]] = op
    project(store, op)
    return op_answer(op)


def project(store, op):
    """Device sales and payments join the store's invoices, so the shop API's figures include them."""
    payload = op["payload"]
    if op["operation_type"] == "SALE_CREATED":
        invoice = {"id": op["entity_id"], "invoice_no": payload.get("bill_no") or next_invoice_no(store),
                   "created_at": payload.get("created_at") or op["committed_at"], "customer_id": payload.get("customer_id"),
                   "customer_name": payload.get("customer_name") or "Walk-in", "items": [],
                   "subtotal": money(payload.get("total_amount") or 0), "discount": money(payload.get("discount") or 0),
                   "tax": money(payload.get("tax") or 0), "total_amount": money(payload.get("total_amount") or 0),
                   "payments": [], "source": "DEVICE"}
        for item in payload.get("items") or []:
            product = store["products"].get(str(item.get("product_id")))
            quantity = float(item.get("quantity") or 0)
            if product:
                product["stock"] -= quantity
            invoice["items"].append({"product_id": item.get("product_id"), "name": item.get("product_name") or item.get("name"),
                                     "price": money(item.get("price") or 0), "quantity": quantity,
                                     "buying_price": product["buying_price"] if product else 0.0,
                                     "total": money(item.get("total") or float(item.get("price") or 0) * quantity)})
        for payment in payload.get("payments") or []:
            invoice["payments"].append({"mode": str(payment.get("payment_method") or "CASH").upper(), "amount": money(payment.get("amount") or 0)})
        settle_status(invoice)
        store["invoices"].append(invoice)
    elif op["operation_type"] == "PAYMENT_CREATED":
        invoice = next((i for i in store["invoices"] if i["id"] == payload.get("sale_id")), None)
        if invoice:
            invoice["payments"].append({"mode": str(payload.get("payment_method") or "CASH").upper(), "amount": money(payload.get("amount") or 0)})
            settle_status(invoice)
    due = move_due(store, op)
    if due is not None:
        op["balance_after"] = due


def move_due(store, op):
    """Moves a customer's due as the pushing device did when it committed the operation (the device
    clamps a due at zero, as ledger() does) and returns the due after it; None when no due moves."""
    kind, payload = op["operation_type"], op["payload"]
    customer_id = str(payload.get("id" if kind == "CUSTOMER_CREATED" else "customer_id") or "")
    if kind == "CUSTOMER_CREATED":
        entry, amount = None, 0.0
    elif kind == "SALE_CREATED":
        entry, amount = "CREDIT_GIVEN", float(payload.get("udhar_amount") or 0)
    elif kind in ("UDHAR_CREATED", "UDHAR_PAYMENT"):
        entry = "CREDIT_GIVEN" if kind == "UDHAR_CREATED" else "PAYMENT_RECEIVED"
        amount = float(payload.get("amount") or payload.get("total_paid") or 0)
    elif kind == "SALE_CANCELLED":
        entry, amount = "CREDIT_REVERSAL", float(payload.get("udhar_reversal_amount") or 0)
    elif kind == "SALE_RETURNED":
        allocations = (payload.get("financial_action") or {}).get("allocations") or []
        entry, amount = "CREDIT_REVERSAL", sum(float(a.get("amount") or 0) for a in allocations
                                               if isinstance(a, dict) and a.get("type") == "UDHAR_REVERSAL")
    else:
        return None
    if not customer_id or (entry and amount <= 0):
        return None
    customer = store["customers"].get(customer_id) or new_customer(
        store, customer_id, str(payload.get("name") or payload.get("customer_name") or "Customer"), str(payload.get("phone_no") or ""))
    if entry:
        method = (str(payload.get("payment_method") or "").upper() or None) if kind == "UDHAR_PAYMENT" else None
        ledger(customer, entry, amount, "%s from a device" % kind, op["entity_id"], method)
    return customer["total_due_amount"]


def sync_pull(_, ctx):
    store = ctx["store"]
    after = int(ctx["query"].get("after") or 0)
    limit = max(1, min(500, int(ctx["query"].get("limit") or 500)))
    newer = sorted((op for op in store["ops"].values() if op["change_sequence"] > after), key=lambda op: op["change_sequence"])
    page = newer[:limit]
    return {"changes": [{"sequence_id": op["change_sequence"], "operation_id": op["operation_id"],
                         "operation_type": op["operation_type"], "device_id": op["device_id"],
                         "payload": dict(op["payload"], balance_after=op["balance_after"]) if "balance_after" in op else op["payload"]}
                        for op in page],
            "next_cursor": page[-1]["change_sequence"] if page else after, "has_more": len(newer) > limit}


def sync_status(body, ctx):
    wanted = set(str(i) for i in body.get("operation_ids") or [])
    return {"operations": [op_answer(op) for op in ctx["store"]["ops"].values()
                           if op["operation_id"] in wanted]}


def forget(body, _):
    operation_id = text(body, "operation_id")
    for store in STORES.values():
        for key, op in list(store["ops"].items()):
            if op["operation_id"] == operation_id:
                del store["ops"][key]
                print("forgot %s" % operation_id, flush=True)
                return {"success": True, "forgotten": operation_id}
    raise ApiError(404, "No such operation")


# ── Control (stand-in) ──────────────────────────────────────────────────────

def control_time(_, __):
    return {"server_time_ms": int(time.time() * 1000)}


def control_register(body, ctx):
    installation = ctx["headers"].get("X-KW-Installation-Id") or str(body.get("installation_id") or "unknown")
    device = DEVICES.setdefault(installation, {"device_id": new_id(), "registered_at": now_iso(), "bindings": {}})
    # One device, bound once to each store it registers for.
    binding = device["bindings"].setdefault(str(body.get("store_id")), new_id())
    return {"device_id": device["device_id"], "binding_id": binding, "registered_at": device["registered_at"],
            "status": "REGISTERED", "heartbeat_interval_seconds": 900, "server_time_ms": int(time.time() * 1000)}


def control_heartbeat(_, ctx):
    known = any(d["device_id"] == ctx["headers"].get("X-KW-Device-Id") for d in DEVICES.values())
    return {"status": "OK" if known else "UNKNOWN_DEVICE", "server_time_ms": int(time.time() * 1000), "commands": []}


def control_requests(_, __):
    return {"requests": CONTROL_REQUESTS}


ROUTES = [
    # method, path pattern ("{}" takes one segment), handler, needs a token
    ("POST", "/api/auth/pos/login", login, False),
    ("POST", "/api/auth/pos/register", register, False),
    ("POST", "/api/auth/pos/signup/send-otp", signup_send_otp, False),
    ("POST", "/api/auth/pos/signup/verify-create", signup_verify, False),
    ("POST", "/api/auth/pos/forgot-password/send-otp", forgot_send_otp, False),
    ("POST", "/api/auth/pos/forgot-password/reset", forgot_reset, False),
    ("POST", "/api/auth/pos/logout", logout, True),
    ("GET", "/api/products", products, True),
    ("GET", "/api/admin/dashboard-stats", dashboard, True),
    ("GET", "/api/admin/sales-overview", sales_overview, True),
    ("GET", "/api/admin/top-products", top_products, True),
    ("GET", "/api/admin/invoices", invoices, True),
    ("GET", "/api/admin/invoices/{}", invoice_detail, True),
    ("PUT", "/api/admin/invoices/{}/mark-paid", mark_paid, True),
    ("GET", "/api/admin/customers", customers, True),
    ("POST", "/api/admin/customers/direct-create", add_customer, True),
    ("GET", "/api/admin/expenses", expenses, True),
    ("POST", "/api/admin/expenses", add_expense, True),
    ("GET", "/api/admin/staff", staff, True),
    ("POST", "/api/admin/staff", add_staff, True),
    ("PUT", "/api/admin/staff/{}/toggle", toggle_staff, True),
    ("PUT", "/api/admin/staff/{}/reset-password", reset_staff_password, True),
    ("POST", "/api/admin/products", add_product, True),
    ("PUT", "/api/admin/products/{}", update_product, True),
    ("GET", "/api/admin/global-catalog", global_catalog, True),
    ("POST", "/api/admin/shop-products/add-global", add_global, True),
    ("GET", "/api/admin/command-center/analytics", command_analytics, True),
    ("GET", "/api/admin/command-center/settings", command_settings, True),
    ("POST", "/api/admin/command-center/remind-risks", remind_risks, True),
    ("POST", "/api/pos/sell/purchase", checkout, True),
    ("GET", "/api/admin/udhar/customers", udhar_customers, True),
    ("GET", "/api/admin/udhar/customer/{}", udhar_customer_detail, True),
    ("POST", "/api/admin/udhar/pay", udhar_pay, True),
    ("POST", "/api/admin/udhar/manual", udhar_manual, True),
    ("POST", "/api/pos/sync/push", sync_push, True),
    ("GET", "/api/pos/sync/pull", sync_pull, True),
    ("POST", "/api/pos/sync/status", sync_status, True),
    ("GET", "/api/device/v1/time", control_time, False),
    ("POST", "/api/device/v1/register", control_register, False),
    ("POST", "/api/device/v1/heartbeat", control_heartbeat, False),
    ("GET", "/_stub/control/requests", control_requests, False),
    ("POST", "/_stub/forget", forget, False),
]


def route(method, path):
    parts = path.rstrip("/").split("/")
    for route_method, pattern, handler, needs_token in ROUTES:
        pattern_parts = pattern.split("/")
        if route_method != method or len(pattern_parts) != len(parts):
            continue
        args = []
        for want, got in zip(pattern_parts, parts):
            if want == "{}":
                args.append(got)
            elif want != got:
                break
        else:
            return handler, needs_token, args
    return None, False, []


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle_any(self, method):
        url = urlparse(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        status, answer = 200, None
        try:
            body = json.loads(raw) if raw.strip() and method in ("POST", "PUT") else {}
        except ValueError:
            body = None
        with LOCK:
            if url.path.startswith("/api/device/"):
                CONTROL_REQUESTS.append({"method": method, "path": url.path, "headers": dict(self.headers.items()),
                                         "body": raw.decode("utf-8", "replace"),
                                         "body_sha256": hashlib.sha256(raw).hexdigest(), "at": now_iso()})
            try:
                if not isinstance(body, dict):
                    raise ApiError(400, "The body must be a JSON object")
                handler, needs_token, args = route(method, url.path)
                if not handler:
                    raise ApiError(404, "No route for %s %s" % (method, url.path), "NOT_FOUND")
                ctx = {"query": {k: v[0] for k, v in parse_qs(url.query).items()}, "headers": self.headers}
                if needs_token:
                    auth = self.headers.get("Authorization") or ""
                    token = auth[7:] if auth.startswith("Bearer ") else ""
                    user = USERS.get(TOKENS.get(token, ""))
                    if not user:
                        raise ApiError(401, "Sign in again: the token is missing or no longer valid", "UNAUTHORIZED")
                    ctx.update(token=token, user=user, store=STORES[user["store_id"]])
                answer = handler(body, ctx, *args)
            except ApiError as e:
                status, answer = e.status, {"success": False, "error": e.code, "message": e.message}
        data = json.dumps(answer).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_PUT(self):
        self.handle_any("PUT")

    def log_message(self, fmt, *args):
        print("%s %s" % (self.address_string(), fmt % args), flush=True)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    base = "http://127.0.0.1:%d" % server.server_address[1]
    print("stub servers on %s" % base, flush=True)
    print("point the app here: -Dkhata.posApiUrl=%s -Dkhata.syncUrl=%s -Dkhata.reconcileUrl=%s -Dkhata.controlBaseUrl=%s "
          "-Dkhata.onlineProbeHost=127.0.0.1 -Dkhata.onlineProbePort=%d" % (base, base, base, base, server.server_address[1]), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
