CREATE TABLE IF NOT EXISTS my_users (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_name VARCHAR(50) NOT NULL COMMENT 'login name',
    active BOOLEAN DEFAULT TRUE,
    balance DECIMAL(10,2) DEFAULT 0
) COMMENT 'people who order';

CREATE TABLE IF NOT EXISTS my_orders (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    status VARCHAR(20) DEFAULT 'new',
    FOREIGN KEY (user_id) REFERENCES my_users(id)
);
