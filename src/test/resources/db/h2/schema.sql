-- Shop tables for the H2 tests
CREATE TABLE IF NOT EXISTS users (
    id BIGINT AUTO_INCREMENT PRIMARY KEY, -- generated, so the id is read back
    user_name VARCHAR(50) COMMENT 'login name' NOT NULL,
    email VARCHAR(100) UNIQUE,
    active BOOLEAN DEFAULT TRUE,
    balance DECIMAL(10,2) DEFAULT 0 CHECK (balance >= 0),
    score DOUBLE,
    birth_date DATE,
    wake_time TIME,
    created_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS orders (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    status VARCHAR(20) DEFAULT 'new',
    total DECIMAL(10,2),
    FOREIGN KEY (user_id) REFERENCES users(id)
);
