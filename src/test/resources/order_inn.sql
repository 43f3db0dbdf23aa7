CREATE TABLE order_inn (
    order_code VARCHAR(64) NOT NULL PRIMARY KEY,
    member_id INT NOT NULL
);
