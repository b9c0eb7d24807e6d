CREATE TABLE IF NOT EXISTS public.pg_users (
    id SERIAL PRIMARY KEY,
    user_name VARCHAR(50) NOT NULL,
    active BOOLEAN DEFAULT TRUE,
    balance NUMERIC(10,2) DEFAULT 0,
    meta JSONB,
    created_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS public.pg_orders (
    id BIGSERIAL PRIMARY KEY,
    user_id INTEGER NOT NULL,
    status VARCHAR(20) DEFAULT 'new',
    CONSTRAINT fk_pg_orders_user FOREIGN KEY (user_id) REFERENCES public.pg_users(id)
);
